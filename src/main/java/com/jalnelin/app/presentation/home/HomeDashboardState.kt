package com.jalnelin.app.presentation.home

/**
 * Holds aggregated statistics shown on the home dashboard screen.
 */
data class HomeDashboardState(
    val protectedAppsCount: Int = 0,
    val activeRulesCount: Int = 0,
    val ctfsSolvedCount: Int = 0,
    val totalCtfsCount: Int = 0,
    val todayUnlockTimeMinutes: Int = 0,
    val isProtectionActive: Boolean = false
)
