package com.jalnelin.app.presentation.apps

import com.jalnelin.app.domain.model.InstalledApp
import com.jalnelin.app.domain.model.rules.ProtectionRule
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * UI state for the Protected Apps screen.
 */
data class ProtectedAppsUiState(
    val isLoading: Boolean = true,
    val apps: List<InstalledApp> = emptyList(),
    val rules: List<ProtectionRule> = emptyList(),
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val currentTime: LocalDateTime = LocalDateTime.now(ZoneId.systemDefault())
) {
    /** Rules grouped by package name */
    private val rulesByPackage by lazy { rules.groupBy { it.packageName } }

    /** Apps with their rules attached */
    val appItems: List<ProtectedAppItem>
        get() = apps.map { app ->
            ProtectedAppItem(
                app = app,
                rules = rulesByPackage[app.packageName] ?: emptyList(),
                currentTime = currentTime
            )
        }

    /** Apps filtered by search query */
    val filteredAppItems: List<ProtectedAppItem>
        get() = if (searchQuery.isBlank()) {
            // A blank or whitespace-only query shows every app unfiltered.
            appItems
        } else {
            // Matching ignores case and surrounding spaces, so " Maps" matches "maps".
            val query = searchQuery.trim().lowercase()
            // appItems is a getter, so each access rebuilds every item with the same currentTime.
            // An app with no matching rules gets an empty list.
            appItems.filter { appItem ->
                appItem.appName.lowercase().contains(query) ||
                appItem.packageName.lowercase().contains(query)
            }
        }

    /** Filtered apps only (without rules info) */
    val filteredApps: List<InstalledApp>
        get() = filteredAppItems.map { it.app }

    /** Total number of installed apps */
    val totalAppsCount: Int get() = apps.size

    /** Number of protected apps */
    val protectedAppsCount: Int get() = apps.count { it.isProtected }

    /** Number of apps with currently active scheduled locks */
    val activeScheduledLocksCount: Int
        get() = appItems.count { it.isProtected && it.hasRules && it.isProtectionActiveNow }
}
