package com.jalnelin.app.presentation.rules

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalnelin.app.domain.model.rules.ProtectionRule

// STUB: replaced by the real screen
@Composable
fun ProtectionSchedulesScreen(
    state: ProtectionSchedulesUiState,
    onAddScheduleClick: (String?) -> Unit,
    onEditScheduleClick: (ProtectionRule) -> Unit,
    onToggleActive: (ProtectionRule) -> Unit,
    onDeleteSchedule: (ProtectionRule) -> Unit,
    onConfirmDeleteSchedule: () -> Unit,
    onDismissDeleteSchedule: () -> Unit,
    onSelectPackage: ((String?) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Text("Rules $state $onAddScheduleClick $onEditScheduleClick $onToggleActive $onDeleteSchedule $onConfirmDeleteSchedule $onDismissDeleteSchedule $onSelectPackage", modifier)
}
