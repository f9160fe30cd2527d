/*
 * Builds one dashboard state for the home screen by merging several repository streams into a
 * single MutableStateFlow. The factory takes its repositories from AppContainer. init starts one
 * collector per source in viewModelScope, and each collector changes only its own fields through
 * update, so emissions from different sources don't erase each other's values. When an optional
 * repository is null, its fields keep the HomeDashboardState defaults.
 */
package com.jalnelin.app.presentation.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalnelin.app.data.repository.AppRepository
import com.jalnelin.app.data.repository.CtfChallengeRepository
import com.jalnelin.app.data.repository.ProtectionRulesRepository
import com.jalnelin.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Home Dashboard screen.
 * Aggregates statistics from repositories and exposes them via StateFlow.
 */
class HomeViewModel(
    private val appRepository: AppRepository,
    private val rulesRepository: ProtectionRulesRepository? = null,
    private val challengeRepository: CtfChallengeRepository? = null
) : ViewModel() {

    companion object {
        fun provideFactory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // The repositories are looked up each time create runs, not when
                    // provideFactory builds the factory.
                    val repo = AppContainer.getRepository(context)
                    val rulesRepo = AppContainer.getProtectionRulesRepository(context)
                    val ctfRepo = AppContainer.getCtfChallengeRepository(context)
                    return HomeViewModel(
                        appRepository = repo,
                        rulesRepository = rulesRepo,
                        challengeRepository = ctfRepo
                    ) as T
                }
            }
        }
    }

    /**
     * Starts with zero counts and inactive protection until the collectors emit.
     */
    private val _dashboardState = MutableStateFlow(HomeDashboardState())
    val dashboardState: StateFlow<HomeDashboardState> = _dashboardState.asStateFlow()

    /**
     * This block must stay below the _dashboardState initializer, because Kotlin runs property
     * initializers and init blocks in declaration order.
     */
    init {
        observeProtectedApps()
        observeRules()
        observeCtfStats()
    }

    /**
     * Observe the count of protected apps from the app repository.
     */
    private fun observeProtectedApps() {
        viewModelScope.launch {
            appRepository.protectedPackages.collect { packages ->
                _dashboardState.update {
                    // For example, three packages give a count of 3 and active protection, while
                    // an empty set gives 0 and inactive.
                    it.copy(
                        protectedAppsCount = packages.size,
                        isProtectionActive = packages.isNotEmpty()
                    )
                }
            }
        }
    }

    /**
     * Observe the count of active protection rules.
     */
    private fun observeRules() {
        rulesRepository?.let { repo ->
            viewModelScope.launch {
                repo.observeRules().collect { rules ->
                    val activeCount = rules.count { it.enabled }
                    _dashboardState.update {
                        it.copy(activeRulesCount = activeCount)
                    }
                }
            }
        }
    }

    /**
     * Observe CTF challenge statistics.
     */
    private fun observeCtfStats() {
        challengeRepository?.let { repo ->
            val totalCount = repo.getAllChallenges().size
            viewModelScope.launch {
                repo.getSolvedRecords().collect { records ->
                    _dashboardState.update {
                        it.copy(
                            ctfsSolvedCount = records.size,
                            totalCtfsCount = totalCount
                        )
                    }
                }
            }
        }
    }
}
