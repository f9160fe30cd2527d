/*
 * Shows the protection schedules list: gets a context-built ProtectionSchedulesViewModel, collects
 * its state, and passes it to ProtectionSchedulesScreen. Toggling and the delete prompt, confirm
 * and dismiss steps go to the view model, while add and edit clicks go back to the caller.
 */
package com.jalnelin.app.presentation.rules

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalnelin.app.domain.model.rules.ProtectionRule

@Composable
fun RulesScreen(
    modifier: Modifier = Modifier,
    onAddScheduleClick: (packageName: String?) -> Unit = {},
    onEditScheduleClick: (ProtectionRule) -> Unit = {},
) {
    val context = LocalContext.current
    // The factory needs a Context, so it is read from LocalContext.
    val schedulesViewModel: ProtectionSchedulesViewModel = viewModel(
        factory = ProtectionSchedulesViewModel.provideFactory(context)
    )
    // Collection pauses while the lifecycle is below STARTED.
    val schedulesState by schedulesViewModel.uiState.collectAsStateWithLifecycle()

    // onSelectPackage is null, so this entry point supplies no package-selection handler.
    ProtectionSchedulesScreen(
        state = schedulesState,
        onAddScheduleClick = onAddScheduleClick,
        onEditScheduleClick = onEditScheduleClick,
        onToggleActive = schedulesViewModel::toggleRuleEnabled,
        onDeleteSchedule = schedulesViewModel::promptDeleteRule,
        onConfirmDeleteSchedule = schedulesViewModel::confirmDeleteRule,
        onDismissDeleteSchedule = schedulesViewModel::dismissDeletePrompt,
        onSelectPackage = null,
        modifier = modifier.fillMaxSize(),
    )
}
