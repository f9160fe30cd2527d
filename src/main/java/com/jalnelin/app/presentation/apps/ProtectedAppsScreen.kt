/*
 * Stateless screen that draws a ProtectedAppsUiState and reports every user action through
 * callbacks. From top to bottom it shows the title, the search field, an error card when there is
 * one, the bulk protect button, then the app list or its loading or empty placeholder. Every list
 * decision reads filteredAppItems, so the search filter decides both which rows appear and whether
 * the bulk button is enabled. The caller owns the state and must pass back the updated query,
 * protection flags and error before anything on screen changes.
 */
package com.jalnelin.app.presentation.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalnelin.app.presentation.challenges.ScreenTitle

/**
 * onClearSearch and onRetry default to no-ops, so a caller that omits them still gets a clear icon
 * and a Retry button, but pressing them does nothing.
 */
@Composable
fun ProtectedAppsScreen(
    uiState: ProtectedAppsUiState,
    onToggleProtection: (String) -> Unit,
    onEnableAll: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onNavigateToScheduleEditor: (String) -> Unit,
    onDismissError: () -> Unit,
    onClearSearch: () -> Unit = {},
    onRetry: () -> Unit = {}
) {
    // Read once and reused by the bulk button's enabled check, both empty checks and the list, so
    // all of them work from the same filtered list.
    val items = uiState.filteredAppItems

    Column(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ScreenTitle("Protected Apps")
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = onSearchQueryChanged,
            modifier = Modifier.fillMaxWidth().testTag("apps_search"),
            placeholder = { Text("Search apps") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (uiState.searchQuery.isNotEmpty()) {
                    // The clear icon exists only while the query is non-empty. Clearing goes
                    // through onClearSearch, not through onSearchQueryChanged with an empty
                    // string.
                    IconButton(onClick = onClearSearch) {
                        Icon(Icons.Default.Close, contentDescription = "Clear search")
                    }
                }
            },
            singleLine = true
        )
        // The card shows only while errorMessage is non-null. Dismiss and Retry only call back, so
        // the card stays until the next state clears the message.
        uiState.errorMessage?.let { message ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(message, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
                Row(modifier = Modifier.align(Alignment.End)) {
                    TextButton(onClick = onDismissError) { Text("Dismiss") }
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
            }
        }
        // Enabled only when at least one listed row is unprotected. With an empty list, any() is
        // false, so the button is disabled.
        TextButton(
            onClick = onEnableAll,
            enabled = items.any { !it.isProtected },
            modifier = Modifier.align(Alignment.End)
        ) {
            Text("Protect all shown")
        }
        // The spinner takes the list's place only when nothing is listed yet, so rows already
        // shown stay visible during a reload. Loading with no rows shows the spinner. Not loading
        // with no rows shows the empty message.
        if (uiState.isLoading && items.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.testTag("apps_loading"))
            }
        } else if (items.isEmpty()) {
            Text("No apps found.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying rows by package name keeps each row's identity when filtering or toggling
                // changes the list. LazyColumn throws on duplicate keys, so package names must be
                // unique.
                items(items, key = { it.packageName }) { item ->
                    ListItem(
                        headlineContent = { Text(item.appName) },
                        supportingContent = {
                            Column {
                                Text(item.packageName)
                                Text(item.scheduleSummary, color = MaterialTheme.colorScheme.primary)
                            }
                        },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton(onClick = { onNavigateToScheduleEditor(item.packageName) }) {
                                    Icon(Icons.Default.Schedule, contentDescription = "Schedule ${item.appName}")
                                }
                                // The switch ignores the new checked value and asks for a toggle.
                                // It moves only when the next state carries a changed isProtected.
                                Switch(
                                    checked = item.isProtected,
                                    onCheckedChange = { onToggleProtection(item.packageName) },
                                    modifier = Modifier.testTag("protect_${item.packageName}")
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
