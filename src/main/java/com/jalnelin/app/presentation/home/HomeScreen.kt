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

/**
 * Every composable lambda here captures a parameter or comes from `ComposableSingletons$HomeScreenKt`:
 * a capture-free one would make the compiler generate a class of that same name.
 */
@Composable
fun HomeScreen(
    dashboardState: HomeDashboardState,
    onNavigateToApps: () -> Unit,
    onNavigateToChallenges: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(content = `ComposableSingletons$HomeScreenKt`.`getLambda$_330978616$app`())
        item {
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
                    content = `ComposableSingletons$HomeScreenKt`.`getLambda$_13419976$app`()
                )
                OutlinedButton(
                    onClick = onNavigateToChallenges,
                    modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$HomeScreenKt`.`getLambda$1253266109$app`()
                )
            }
        }
    }
}
