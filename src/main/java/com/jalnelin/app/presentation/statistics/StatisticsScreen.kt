package com.jalnelin.app.presentation.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// STUB: replaced by the real screen
@Composable
fun StatisticsScreen(onNavigateUp: () -> Unit) {
    Text("Statistics $onNavigateUp")
}
