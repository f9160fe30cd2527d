package com.jalnelin.app.presentation.rules

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalnelin.app.domain.model.rules.ProtectionRule
import java.time.LocalDateTime

// STUB: replaced by the real screen
@Composable
fun ProtectionScheduleEditorScreen(
    packageName: String,
    appDisplayName: String,
    existingRule: ProtectionRule?,
    overlapError: String?,
    onSaveSchedule: (LocalDateTime?, LocalDateTime?, Boolean) -> Unit,
    onCancel: () -> Unit
) {
    Text("Editor $packageName $appDisplayName $existingRule $overlapError $onSaveSchedule $onCancel")
}
