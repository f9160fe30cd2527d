package com.jalnelin.app.presentation.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// STUB: replaced by the real screen
@Composable
fun ProtectedAppsScreen(
    dashboardState: ProtectedAppsUiState,
    onToggleProtection: (String) -> Unit,
    onEnableAll: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onNavigateToScheduleEditor: (String) -> Unit,
    onDismissError: () -> Unit,
    onClearSearch: () -> Unit = {},
    onRetry: () -> Unit = {}
) {
    Text("Apps $dashboardState $onToggleProtection $onEnableAll $onSearchQueryChanged $onNavigateToScheduleEditor $onDismissError $onClearSearch $onRetry")
}
