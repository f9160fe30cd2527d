package com.jalnelin.app.presentation.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.presentation.challenges.ChallengesViewModel
import com.jalnelin.app.presentation.challenges.CtfStatsCard
import com.jalnelin.app.presentation.challenges.ScreenTitle

@Composable
fun StatisticsScreen(onNavigateUp: () -> Unit) {
    val context = LocalContext.current
    val challengesViewModel: ChallengesViewModel = viewModel(
        factory = ChallengesViewModel.Factory(AppContainer.getCtfChallengeRepository(context))
    )
    val userStats by challengesViewModel.userStats.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateUp) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            ScreenTitle("Statistics")
        }
        CtfStatsCard(
            totalSolved = userStats.totalSolved,
            totalChallenges = challengesViewModel.totalChallenges,
            totalAttempts = userStats.totalAttempts,
            totalXp = userStats.totalXp
        )
    }
}
