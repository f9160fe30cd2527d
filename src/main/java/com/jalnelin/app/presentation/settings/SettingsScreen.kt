package com.jalnelin.app.presentation.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType

// STUB: replaced by the real screen
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    onUnlockDurationChange: (Int) -> Unit,
    onNotificationsEnabledChange: (Boolean) -> Unit,
    onSoundEnabledChange: (Boolean) -> Unit,
    onVibrationEnabledChange: (Boolean) -> Unit,
    onChallengeModeChange: (ChallengeMode) -> Unit,
    onCodingChallengeTypeChange: (CodingChallengeType) -> Unit,
    onCheckAccessibility: () -> Unit,
    onNavigateToStatistics: () -> Unit
) {
    Text("Settings $uiState $onUnlockDurationChange $onNotificationsEnabledChange $onSoundEnabledChange $onVibrationEnabledChange $onChallengeModeChange $onCodingChallengeTypeChange $onCheckAccessibility $onNavigateToStatistics")
}
