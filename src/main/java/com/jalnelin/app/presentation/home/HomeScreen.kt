package com.jalnelin.app.presentation.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// STUB: replaced by the real screen
@Composable
fun HomeScreen(
    dashboardState: HomeDashboardState,
    onNavigateToApps: () -> Unit,
    onNavigateToChallenges: () -> Unit
) {
    Text("Home $dashboardState $onNavigateToApps $onNavigateToChallenges")
}
