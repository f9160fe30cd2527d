package com.jalnelin.app.presentation.rules

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.presentation.challenges.ScreenTitle

/**
 * The schedules, filtered to state.selectedPackage when one is chosen. The package filter shows
 * only when onSelectPackage is given; "+" hands on the chosen package, or null.
 */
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
    val appName = { pkg: String -> state.appNamesMap[pkg] ?: pkg }
    val rules = state.rules.filter { state.selectedPackage == null || it.packageName == state.selectedPackage }

    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ScreenTitle("Protection Schedules")
            if (onSelectPackage != null) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    (listOf(null) + state.rules.map { it.packageName }.distinct()).forEach { pkg ->
                        FilterChip(
                            selected = state.selectedPackage == pkg,
                            onClick = { onSelectPackage(pkg) },
                            label = { Text(pkg?.let(appName) ?: "All") }
                        )
                    }
                }
            }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                rules.isEmpty() -> Text("No schedules yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(rules, key = { it.id }) { rule ->
                        ScheduleCard(rule, appName(rule.packageName), onEditScheduleClick, onToggleActive, onDeleteSchedule)
                    }
                }
            }
        }
        FloatingActionButton(
            onClick = { onAddScheduleClick(state.selectedPackage) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = "Add schedule")
        }
    }

    state.deleteConfirmationRule?.let { rule ->
        AlertDialog(
            onDismissRequest = onDismissDeleteSchedule,
            title = { Text("Delete schedule?") },
            text = { Text("The schedule for ${appName(rule.packageName)} will be removed.") },
            confirmButton = { TextButton(onClick = onConfirmDeleteSchedule) { Text("Delete") } },
            dismissButton = { TextButton(onClick = onDismissDeleteSchedule) { Text("Cancel") } }
        )
    }
}

@Composable
private fun ScheduleCard(
    rule: ProtectionRule,
    appName: String,
    onEdit: (ProtectionRule) -> Unit,
    onToggle: (ProtectionRule) -> Unit,
    onDelete: (ProtectionRule) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(appName, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "${rule.startDateTime.format(ScheduleDateTimeFormat)} – ${rule.endDateTime.format(ScheduleDateTimeFormat)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Switch(checked = rule.enabled, onCheckedChange = { onToggle(rule) })
            IconButton(onClick = { onEdit(rule) }) {
                Icon(Icons.Default.Edit, contentDescription = "Edit schedule")
            }
            IconButton(onClick = { onDelete(rule) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete schedule")
            }
        }
    }
}
