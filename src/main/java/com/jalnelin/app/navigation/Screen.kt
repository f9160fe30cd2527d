/*
 * Defines each navigation destination as a singleton object holding its route string, display
 * title and an optional pair of icons. The five bottom-bar destinations carry a filled icon for
 * the selected state and an outlined one otherwise. The detail destinations leave both icons null.
 * ScheduleEditor's route is a pattern with pkg and ruleId placeholders, and createRoute builds the
 * concrete string that is actually navigated to.
 */
package com.jalnelin.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Both icons default to null, so only destinations that pass them explicitly have icons to draw.
 */
sealed class Screen(
    val route: String,
    val title: String,
    val selectedIcon: ImageVector? = null,
    val unselectedIcon: ImageVector? = null
) {
    // Bottom navigation screens
    data object Home : Screen(
        route = "home",
        title = "Home",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.Home
    )

    data object Apps : Screen(
        route = "apps",
        title = "Apps",
        selectedIcon = Icons.Filled.Apps,
        unselectedIcon = Icons.Outlined.Apps
    )

    data object Challenges : Screen(
        route = "challenges",
        title = "Challenges",
        selectedIcon = Icons.Filled.Terminal,
        unselectedIcon = Icons.Outlined.Terminal
    )

    data object Rules : Screen(
        route = "rules",
        title = "Rules",
        selectedIcon = Icons.Filled.Gavel,
        unselectedIcon = Icons.Outlined.Gavel
    )

    data object Settings : Screen(
        route = "settings",
        title = "Settings",
        selectedIcon = Icons.Filled.Settings,
        unselectedIcon = Icons.Outlined.Settings
    )

    // Detail screens
    data object ChallengeTypeSelector : Screen(
        route = "challenge_type_selector",
        title = "Choose Challenge"
    )

    data object Statistics : Screen(
        route = "statistics",
        title = "Statistics"
    )

    data object ScheduleEditor : Screen(
        route = "schedule_editor?pkg={pkg}&ruleId={ruleId}",
        title = "Schedule Editor"
    ) {
        /**
         * For example, createRoute("com.example.app") gives "schedule_editor?pkg=com.example.app",
         * and passing ruleId "r1" appends "&ruleId=r1"; a null ruleId leaves that parameter out
         * entirely.
         */
        fun createRoute(packageName: String, ruleId: String? = null): String {
            return "schedule_editor?pkg=$packageName" + (ruleId?.let { "&ruleId=$it" } ?: "")
        }
    }

    // Bottom navigation items
    companion object {
        /**
         * Rules comes before Challenges in this list, which is the reverse of their declaration
         * order above.
         */
        val bottomNavItems = listOf(Home, Apps, Rules, Challenges, Settings)
    }
}
