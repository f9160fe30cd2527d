/*
 * Dashboard: a LazyColumn of three items, namely the header, a stats card built from
 * HomeDashboardState, and two navigation buttons. It holds no state. The counts come in through
 * dashboardState, and both buttons only call the navigation callbacks they were given. The header
 * and the button contents come from HomeScreenParts as stored lambdas.
 */
package com.jalnelin.app.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnelin.app.presentation.challenges.StatsCard

@Composable
fun HomeScreen(
    dashboardState: HomeDashboardState,
    onNavigateToApps: () -> Unit,
    onNavigateToStatistics: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Passes the stored header lambda straight in as the item's content, so no new lambda is
        // built here on recomposition.
        item(content = HomeScreenParts.getHeaderItem())
        item {
            // Protection shows "On" or "Off" from a boolean. "CTFs solved" uses the same "solved /
            // total" form as CtfStatsCard, for example "2 / 5".
            StatsCard(
                "Protected apps" to "${dashboardState.protectedAppsCount}",
                "Active rules" to "${dashboardState.activeRulesCount}",
                "CTFs solved" to "${dashboardState.ctfsSolvedCount} / ${dashboardState.totalCtfsCount}",
                "Protection" to if (dashboardState.isProtectionActive) "On" else "Off"
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onNavigateToApps,
                    modifier = Modifier.fillMaxWidth(),
                    content = HomeScreenParts.getAddAppButtonContent()
                )
                OutlinedButton(
                    onClick = onNavigateToStatistics,
                    modifier = Modifier.fillMaxWidth(),
                    content = HomeScreenParts.getStatisticsButtonContent()
                )
            }
        }
    }
}
