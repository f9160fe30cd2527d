/*
 * Builds the app's root Compose UI: a Scaffold with a bottom navigation bar that shows only on
 * top-level routes, wrapped around a NavHost that maps each Screen route to its screen. The screen
 * ViewModels are created once at this level and their state flows are collected here, so each
 * destination receives plain state and callbacks and does not own navigation. The start
 * destination is chosen once from a synchronous first-launch flag, which opens the onboarding
 * selector the first time and Home after that. Tab-level moves pop to the graph's start
 * destination with state saved and restored, while the statistics and schedule editor screens are
 * pushed on top and leave with popBackStack.
 */
package com.jalnelin.app.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.presentation.apps.ProtectedAppsScreen
import com.jalnelin.app.presentation.apps.ProtectedAppsViewModel
import com.jalnelin.app.presentation.challenges.ChallengesScreen
import com.jalnelin.app.presentation.challenges.ChallengesViewModel
import com.jalnelin.app.presentation.home.HomeScreen
import com.jalnelin.app.presentation.home.HomeViewModel
import com.jalnelin.app.presentation.onboarding.ChallengeTypeSelectorScreen
import com.jalnelin.app.presentation.rules.ProtectionScheduleEditorScreen
import com.jalnelin.app.presentation.rules.ProtectionSchedulesViewModel
import com.jalnelin.app.presentation.rules.RulesScreen
import com.jalnelin.app.presentation.settings.SettingsScreen
import com.jalnelin.app.presentation.settings.SettingsViewModel
import com.jalnelin.app.presentation.statistics.StatisticsScreen
import kotlinx.coroutines.launch

/**
 * Callers such as tests may pass their own NavHostController; otherwise one is remembered for this
 * composition.
 */
@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController()
) {
    // The context is used only for the ViewModel factories and the AppContainer lookups below.
    val context = LocalContext.current

    // ── ViewModels ────────────────────────────────────────────────────────────
    val homeViewModel: HomeViewModel = viewModel(
        factory = HomeViewModel.provideFactory(context)
    )
    // These calls sit outside any destination, so the ViewModelStoreOwner in scope for
    // AppNavigation owns them rather than a back stack entry, and every destination shares the
    // same instances.
    val appsViewModel: ProtectedAppsViewModel = viewModel(
        factory = ProtectedAppsViewModel.provideFactory(context)
    )
    val settingsViewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.provideFactory(context)
    )
    // This ViewModel gets its repository directly from AppContainer instead of a provideFactory
    // helper.
    val challengesViewModel: ChallengesViewModel = viewModel(
        factory = ChallengesViewModel.Factory(
            AppContainer.getCtfChallengeRepository(context)
        )
    )
    val schedulesViewModel: ProtectionSchedulesViewModel = viewModel(
        factory = ProtectionSchedulesViewModel.provideFactory(context)
    )

    // ── State collection ──────────────────────────────────────────────────────
    val dashboardState  by homeViewModel.dashboardState.collectAsStateWithLifecycle()
    // Every flow is collected whatever the current route, because the destination lambdas below
    // read these values; collection pauses while the lifecycle is below STARTED.
    val appsUiState     by appsViewModel.uiState.collectAsStateWithLifecycle()
    val settingsUiState by settingsViewModel.uiState.collectAsStateWithLifecycle()
    val userStats       by challengesViewModel.userStats.collectAsStateWithLifecycle()

    // Schedules rules list + validation state
    val schedulesUiState by schedulesViewModel.uiState.collectAsStateWithLifecycle()

    // ── Navegación ────────────────────────────────────────────────────────────
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern of the top entry, or null before the graph has an entry.
    val currentRoute       = navBackStackEntry?.destination?.route
    // Patterns are compared, not filled-in values, so a destination with arguments matches only if
    // its pattern is listed in Screen.bottomNavItems.
    val showBottomBar      = Screen.bottomNavItems.any { it.route == currentRoute }

    // ── First launch: show onboarding before main app ────────────────────────
    val settingsDataStore = AppContainer.getSettingsDataStore(context)
    // This is read synchronously during composition: true opens Home, false opens the challenge
    // selector. It is remembered, so a later recomposition does not change the start destination
    // and reset the back stack once onboarding writes the flag.
    val firstLaunchDone   = remember { settingsDataStore.isFirstLaunchDoneSync() }
    // Outlives the onboarding destination, which is popped as soon as the selection is made.
    val coroutineScope    = rememberCoroutineScope()
    // For example, with the flag false the graph starts at the challenge selector, and the bottom
    // bar shows only if that route is listed among the bottom items.
    val startDest = if (firstLaunchDone) Screen.Home.route else Screen.ChallengeTypeSelector.route

    // innerPadding carries the bar's space to the NavHost, so content is not drawn under the bar.
    Scaffold(
        modifier    = modifier.fillMaxSize(),
        bottomBar   = {
            if (showBottomBar) {
                // The test tag and the per-item tags below let UI tests find the bar and each tab
                // by route.
                NavigationBar(
                    modifier       = Modifier.testTag("bottom_navigation_bar"),
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp
                ) {
                    // Items appear in the order of Screen.bottomNavItems.
                    Screen.bottomNavItems.forEach { screen ->
                        val isSelected = currentRoute == screen.route
                        // Either icon may be null, and then the item shows only its label.
                        val icon       = if (isSelected) screen.selectedIcon else screen.unselectedIcon
                        NavigationBarItem(
                            selected = isSelected,
                            onClick  = {
                                if (currentRoute != screen.route) {
                                    // Re-tapping the current tab is ignored, so it neither pushes
                                    // a duplicate nor resets the tab.
                                    navController.navigate(screen.route) {
                                        // This pops everything above the start destination and
                                        // saves the state of the popped entries. For example, with
                                        // Home, Apps and then the Settings tab, the stack becomes
                                        // Home, Settings, and Apps keeps its saved state.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        // launchSingleTop keeps a second copy of the tab off the
                                        // top of the stack, and restoreState brings back the state
                                        // saved when the tab was last left.
                                        launchSingleTop = true
                                        restoreState    = true
                                    }
                                }
                            },
                            icon = {
                                icon?.let {
                                    // The title doubles as the accessibility description.
                                    Icon(imageVector = it, contentDescription = screen.title)
                                }
                            },
                            label          = { Text(screen.title, style = MaterialTheme.typography.labelSmall) },
                            colors          = NavigationBarItemDefaults.colors(
                                selectedIconColor   = MaterialTheme.colorScheme.onPrimaryContainer,
                                selectedTextColor   = MaterialTheme.colorScheme.primary,
                                indicatorColor      = MaterialTheme.colorScheme.primaryContainer,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            ),
                            modifier        = Modifier.testTag("nav_item_${screen.route}")
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController    = navController,
            startDestination = startDest,
            modifier         = Modifier.padding(innerPadding)
        ) {

            // ── Onboarding (first launch only) ───────────────────────────────
            composable(Screen.ChallengeTypeSelector.route) {
                // The selection gives the challenge mode and the coding type, and both are
                // persisted.
                ChallengeTypeSelectorScreen(
                    onSelectionComplete = { mode, codingType ->
                        coroutineScope.launch {
                            // The write is not awaited, so the navigation below runs at once while
                            // the save finishes in the remembered scope.
                            saveOnboardingSettings(settingsDataStore, mode, codingType)
                        }
                        // Home becomes the start in place, so the bottom bar's popUpTo finds it.
                        navController.graph.setStartDestination(Screen.Home.route)
                        navController.navigate(Screen.Home.route) {
                            // Removing the selector from the stack means Back from Home does not
                            // return to onboarding.
                            popUpTo(Screen.ChallengeTypeSelector.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                )
            }

            // ── Home ─────────────────────────────────────────────────────────
            composable(Screen.Home.route) {
                // Home receives the dashboard state collected above and two ways to leave it.
                HomeScreen(
                    dashboardState             = dashboardState,
                    onNavigateToApps           = {
                        navController.navigate(Screen.Apps.route) {
                            // These are the same options the bottom bar uses, so going to Apps
                            // from Home leaves the stack as tapping the Apps tab would.
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState    = true
                        }
                    },
                    onNavigateToStatistics     = { navController.navigate(Screen.Statistics.route) }
                )
            }

            // ── Protected Apps ────────────────────────────────────────────────
            composable(Screen.Apps.route) {
                // Callbacks are either method references on appsViewModel or handler objects built
                // around it. Opening the editor with only a package creates a new schedule,
                // because ruleId is left null.
                ProtectedAppsScreen(
                    uiState                   = appsUiState,
                    onToggleProtection        = ToggleProtectionHandler(appsViewModel),
                    onEnableAll               = appsViewModel::onEnableAllVisible,
                    onSearchQueryChanged      = SearchQueryChangeHandler(appsViewModel),
                    onNavigateToScheduleEditor = { pkg ->
                        navController.navigate(Screen.ScheduleEditor.createRoute(pkg))
                    },
                    onDismissError            = appsViewModel::onDismissError,
                    onClearSearch             = ClearSearchQueryHandler(appsViewModel),
                    onRetry                   = RefreshProtectedAppsHandler(appsViewModel)
                )
            }

            // ── Rules ─────────────────────────────────────────────────────────
            // "+" crea un horario para la primera app protegida disponible.
            // "Editar" abre el editor del horario seleccionado.
            composable(Screen.Rules.route) {
                // A pkg from the screen is used as given; the fallback pick happens only when it
                // is null.
                RulesScreen(
                    onAddScheduleClick = { pkg ->
                        // null = crear nuevo; si no hay apps protegidas redirige a Apps
                        val targetPkg = pkg
                            ?: appsUiState.apps.firstOrNull { it.isProtected }?.packageName
                        if (targetPkg != null) {
                            // The editor is pushed on top of Rules, and its save or cancel pops
                            // back here. For example, with apps [a unprotected, b protected] and a
                            // null pkg, the editor opens for b.
                            navController.navigate(Screen.ScheduleEditor.createRoute(targetPkg))
                        } else {
                            // With no protected app to attach a schedule to, the user is sent to
                            // the Apps tab instead, as the bottom bar would, and nothing is created.
                            navController.navigate(Screen.Apps.route) {
                                // Apps becomes a tab-level destination here, so Rules is popped
                                // with its state saved rather than left under Apps.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                launchSingleTop = true
                                restoreState    = true
                            }
                        }
                    },
                    onEditScheduleClick = { rule ->
                        navController.navigate(Screen.ScheduleEditor.createRoute(rule.packageName, rule.id))
                    }
                )
            }

            // ── Challenges ────────────────────────────────────────────────────
            composable(Screen.Challenges.route) {
                // totalChallenges is read as a plain property of the ViewModel, unlike the other
                // three values, which come from the collected userStats flow.
                ChallengesScreen(
                    totalSolved       = userStats.totalSolved,
                    totalChallenges   = challengesViewModel.totalChallenges,
                    totalAttempts     = userStats.totalAttempts,
                    totalXp           = userStats.totalXp
                )
            }

            // ── Settings ─────────────────────────────────────────────────────
            composable(Screen.Settings.route) {
                // Each setting change goes through a handler object built around
                // settingsViewModel, and Statistics is pushed on top of Settings as it is from
                // Home.
                SettingsScreen(
                    uiState                             = settingsUiState,
                    onUnlockDurationChange              = UnlockDurationHandler(settingsViewModel),
                    onNotificationsEnabledChange        = NotificationsEnabledHandler(settingsViewModel),
                    onSoundEnabledChange                = SoundEnabledHandler(settingsViewModel),
                    onVibrationEnabledChange            = VibrationEnabledHandler(settingsViewModel),
                    onChallengeModeChange               = ChallengeModeHandler(settingsViewModel),
                    onCodingChallengeTypeChange         = CodingChallengeTypeHandler(settingsViewModel),
                    onCheckAccessibility                = AccessibilityCheckHandler(settingsViewModel),
                    onNavigateToStatistics              = { navController.navigate(Screen.Statistics.route) }
                )
            }

            // ── Statistics ────────────────────────────────────────────────────
            composable(Screen.Statistics.route) {
                // Going up pops Statistics, so the user returns to whichever screen opened it,
                // Home or Settings.
                StatisticsScreen(
                    onNavigateUp = { navController.popBackStack() }
                )
            }

            // ── Visual Schedule Editor ───────────────────────────────────────
            // "ruleId": null = crear nuevo horario; no-null = editar existente.
            composable(
                route     = Screen.ScheduleEditor.route,
                arguments = listOf(
                    navArgument("pkg") {
                        // pkg is a required path value, so an editor route is always built with a
                        // package.
                        type     = NavType.StringType
                        nullable = false
                    },
                    navArgument("ruleId") {
                        type         = NavType.StringType
                        // A missing ruleId becomes null, which the code below takes as a new
                        // schedule.
                        nullable     = true
                        defaultValue = null
                    }
                )
            ) { backStackEntry ->
                val pkg    = backStackEntry.arguments?.getString("pkg")    ?: ""
                // pkg falls back to an empty string only if the arguments bundle is absent.
                val ruleId = backStackEntry.arguments?.getString("ruleId")
                // Resolve display name from the schedules state, falling back to the package name
                val appDisplayName = schedulesUiState.appNamesMap[pkg] ?: pkg
                // Find existing rule for edit mode (null = new schedule)
                val existingRule = schedulesUiState.rules.firstOrNull { it.id == ruleId }
                // If ruleId names no rule in the current list, existingRule is null and the editor
                // acts as for a new schedule. Saving passes existingRule's id rather than the raw
                // argument, and hands saveSchedule the lambda that pops the editor. Cancel clears
                // the shared ViewModel's errors before popping, so an old overlap error does not
                // show the next time the editor opens.
                ProtectionScheduleEditorScreen(
                    packageName     = pkg,
                    appDisplayName  = appDisplayName,
                    existingRule    = existingRule,
                    overlapError    = schedulesUiState.validationError,
                    onSaveSchedule  = { start, end, enabled ->
                        schedulesViewModel.saveSchedule(
                            existingRuleId = existingRule?.id,
                            packageName    = pkg,
                            startDateTime  = start,
                            endDateTime    = end,
                            enabled        = enabled
                        ) { navController.popBackStack() }
                    },
                    onCancel        = {
                        schedulesViewModel.clearErrors()
                        navController.popBackStack()
                    }
                )
            }
        } // end NavHost
    }
}
