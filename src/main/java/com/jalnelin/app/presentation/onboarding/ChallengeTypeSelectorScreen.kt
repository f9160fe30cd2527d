package com.jalnelin.app.presentation.onboarding

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType

// STUB: replaced by the real screen
@Composable
fun ChallengeTypeSelectorScreen(onSelectionComplete: (ChallengeMode, CodingChallengeType?) -> Unit) {
    Text("Choose Challenge $onSelectionComplete")
}
