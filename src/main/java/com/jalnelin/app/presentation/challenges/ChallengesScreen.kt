package com.jalnelin.app.presentation.challenges

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// STUB: replaced by the real screen
@Composable
fun ChallengesScreen(totalSolved: Int, totalChallenges: Int, totalAttempts: Int, totalXp: Int) {
    Text("Challenges $totalSolved $totalChallenges $totalAttempts $totalXp")
}
