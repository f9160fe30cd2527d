/*
 * Holds the screen state for choosing which installed apps are protected, exposing one StateFlow
 * that the UI collects. Construction starts two coroutines in viewModelScope: one discovers or
 * refreshes apps and then streams the launchable app list, and the other streams protection rules
 * when a rules repository is given. Both merge into the same state through update, and each stamps
 * currentTime. Protection changes go to the repository rather than to the state, so the list shows
 * them only when the app flow emits again.
 */
package com.jalnelin.app.presentation.apps

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalnelin.app.data.repository.AppRepository
import com.jalnelin.app.data.repository.AppRepositoryImpl
import com.jalnelin.app.data.repository.ProtectionRulesRepository
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.InstalledApp
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "ProtectedAppsVM"

class ProtectedAppsViewModel(
    private val appRepository: AppRepository,
    private val rulesRepository: ProtectionRulesRepository? = null
) : ViewModel() {

    /**
     * Starts as loading so the first frame shows a loading state before the coroutine launched
     * from init has run.
     */
    private val _uiState = MutableStateFlow(ProtectedAppsUiState(isLoading = true))
    val uiState: StateFlow<ProtectedAppsUiState> = _uiState.asStateFlow()

    init {
        loadApplications()
        observeRules()
    }

    fun loadApplications() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            
            // An exception thrown by ensureAppsDiscovered, refreshApps or the collect body lands
            // here, ending loading with the error message; errors raised inside the upstream flow
            // are handled by the catch operator below instead.
            try {
                // Trigger discovery if using the real implementation
                if (appRepository is AppRepositoryImpl) {
                    appRepository.ensureAppsDiscovered()
                } else {
                    appRepository.refreshApps()
                }
                
                // collect suspends here for as long as the flow keeps emitting, so this coroutine
                // stays active after the first list arrives and applies every later list as well.
                appRepository.installedLaunchableApps
                    .catch { exception ->
                        Log.e(TAG, "Error collecting installed applications", exception)
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Unable to load installed applications."
                            )
                        }
                    }
                    .collect { apps: List<InstalledApp> ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                apps = apps,
                                errorMessage = null,
                                currentTime = LocalDateTime.now(ZoneId.systemDefault())
                            )
                        }
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Failed during app discovery initialization", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Unable to load installed applications."
                    )
                }
            }
        }
    }

    private fun observeRules() {
        // Without a rules repository, the rules field keeps whatever value the state was built
        // with.
        if (rulesRepository == null) return
        viewModelScope.launch {
            rulesRepository.observeRules().collect { rules ->
                _uiState.update {
                    // currentTime moves on a rules change as well as on an app list change.
                    it.copy(
                        rules = rules,
                        currentTime = LocalDateTime.now(ZoneId.systemDefault())
                    )
                }
            }
        }
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { current: ProtectedAppsUiState ->
            current.copy(searchQuery = query)
        }
    }

    fun clearSearchQuery() {
        _uiState.update { current: ProtectedAppsUiState ->
            current.copy(searchQuery = "")
        }
    }

    fun onToggleProtection(packageName: String) {
        viewModelScope.launch {
            // A failed toggle is only logged; the state gets no error message.
            try {
                appRepository.toggleAppProtected(packageName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to toggle protection for $packageName", e)
            }
        }
    }

    /** Protects every app of the filtered list that is not protected yet. */
    fun onEnableAllVisible() {
        // The filtered list is captured before launching, so a query change during the writes does
        // not alter the targets. For example, with three visible apps of which one is already
        // protected, two setAppProtected calls follow.
        val toProtect = _uiState.value.filteredApps.filter { !it.isProtected }
        viewModelScope.launch {
            toProtect.forEach { app ->
                try {
                    appRepository.setAppProtected(app.packageName, true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to protect ${app.packageName}", e)
                }
            }
        }
    }

    fun onDismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Calling this reruns discovery and clears any shown error.
     */
    fun refresh() {
        loadApplications()
    }

    companion object {
        fun provideFactory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Each create call fetches both repositories from AppContainer using the
                    // context captured by provideFactory.
                    val repository = AppContainer.getRepository(context)
                    val rulesRepository = AppContainer.getProtectionRulesRepository(context)
                    return ProtectedAppsViewModel(repository, rulesRepository) as T
                }
            }
        }
    }
}
