package com.jalnelin.app.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.presentation.challenges.ScreenTitle
import com.jalnelin.app.presentation.onboarding.ChallengeTypeOptions
import kotlin.math.roundToInt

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
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ScreenTitle("Settings")

        SectionTitle("Unlock duration: ${uiState.unlockDurationMinutes} min")
        val min = SettingsDataStore.MIN_UNLOCK_DURATION_MINUTES
        val max = SettingsDataStore.MAX_UNLOCK_DURATION_MINUTES
        Slider(
            value = uiState.unlockDurationMinutes.toFloat(),
            onValueChange = { onUnlockDurationChange(it.roundToInt()) },
            valueRange = min.toFloat()..max.toFloat(),
            steps = max - min - 1,
            modifier = Modifier.testTag("unlock_duration_slider")
        )
        HorizontalDivider()

        SwitchRow("Notifications", uiState.notificationsEnabled, onNotificationsEnabledChange)
        SwitchRow("Sound", uiState.soundEnabled, onSoundEnabledChange)
        SwitchRow("Vibration", uiState.vibrationEnabled, onVibrationEnabledChange)
        HorizontalDivider()

        SectionTitle("Challenge type")
        ChallengeTypeOptions(
            mode = uiState.challengeMode,
            codingType = uiState.codingChallengeType,
            onModeSelected = onChallengeModeChange,
            onTypeSelected = onCodingChallengeTypeChange
        )
        HorizontalDivider()

        SectionTitle("Accessibility service: ${if (uiState.accessibilityEnabled) "On" else "Off"}")
        TextButton(onClick = onCheckAccessibility) { Text("Check again") }
        Text(
            text = "Foreground app: ${uiState.foregroundState.packageName.ifEmpty { "none" }}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        HorizontalDivider()

        OutlinedButton(onClick = onNavigateToStatistics, modifier = Modifier.fillMaxWidth()) {
            Text("View Statistics")
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/** A labelled switch; the whole row toggles it. Also used by the schedule editor. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
