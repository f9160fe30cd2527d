/*
 * Builds a single settings screen state by merging three sources: a one-time accessibility check,
 * the foreground protection state from the repository, and six persisted settings flows. The init
 * block runs the check, then starts long-lived collectors in viewModelScope, each writing one
 * field of the shared state. Setters change the state immediately and persist the value in a
 * separate coroutine. After that, the matching collector overwrites the field with whatever the
 * store emits. The companion factory wires in the dependencies from AppContainer.
 */
package com.jalnelin.app.presentation.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.data.repository.ForegroundAppRepository
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.service.CTFAccessibilityService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val foregroundAppRepository: ForegroundAppRepository,
    private val settingsDataStore: SettingsDataStore,
    private val appContext: Context
) : ViewModel() {

    /**
     * Each collector and setter changes only its own fields inside update, which retries its copy
     * when another write races it, so concurrent collectors never drop each other's values.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * The accessibility check runs synchronously before any collector starts, so the first state
     * already carries it. Until each flow emits, the remaining fields keep the SettingsUiState
     * defaults.
     */
    init {
        checkAccessibilityStatus()
        observeForegroundTransitions()
        observeSettings()
    }

    /**
     * Nothing observes the service, so the flag is refreshed only when this method is called
     * again.
     */
    fun checkAccessibilityStatus() {
        val enabled = CTFAccessibilityService.isAccessibilityServiceEnabled(appContext)
        _uiState.update { it.copy(accessibilityEnabled = enabled) }
    }

    /**
     * The collector never completes on its own and is cancelled when viewModelScope ends with the
     * ViewModel.
     */
    private fun observeForegroundTransitions() {
        viewModelScope.launch {
            foregroundAppRepository.foregroundProtectionState.collect { state ->
                _uiState.update { it.copy(foregroundState = state) }
            }
        }
    }

    /**
     * Each flow gets its own launch because collect suspends indefinitely; a second collect in the
     * same coroutine would never be reached.
     */
    private fun observeSettings() {
        viewModelScope.launch {
            settingsDataStore.unlockDurationMinutesFlow.collect { minutes ->
                _uiState.update { it.copy(unlockDurationMinutes = minutes) }
            }
        }
        viewModelScope.launch {
            settingsDataStore.notificationsEnabledFlow.collect { enabled ->
                _uiState.update { it.copy(notificationsEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            settingsDataStore.soundEnabledFlow.collect { enabled ->
                _uiState.update { it.copy(soundEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            settingsDataStore.vibrationEnabledFlow.collect { enabled ->
                _uiState.update { it.copy(vibrationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            settingsDataStore.challengeModeFlow.collect { mode ->
                _uiState.update { it.copy(challengeMode = mode) }
            }
        }
        viewModelScope.launch {
            settingsDataStore.codingChallengeTypeFlow.collect { type ->
                _uiState.update { it.copy(codingChallengeType = type) }
            }
        }
    }

    fun setUnlockDuration(minutes: Int) {
        // The state changes before the write starts, so the screen shows the requested value even
        // while the store write is still pending.
        _uiState.update { it.copy(unlockDurationMinutes = minutes) }
        viewModelScope.launch { settingsDataStore.setUnlockDurationMinutes(minutes) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        _uiState.update { it.copy(notificationsEnabled = enabled) }
        viewModelScope.launch { settingsDataStore.setNotificationsEnabled(enabled) }
    }

    fun setSoundEnabled(enabled: Boolean) {
        _uiState.update { it.copy(soundEnabled = enabled) }
        viewModelScope.launch { settingsDataStore.setSoundEnabled(enabled) }
    }

    fun setVibrationEnabled(enabled: Boolean) {
        _uiState.update { it.copy(vibrationEnabled = enabled) }
        viewModelScope.launch { settingsDataStore.setVibrationEnabled(enabled) }
    }

    fun setChallengeMode(mode: ChallengeMode) {
        _uiState.update { it.copy(challengeMode = mode) }
        viewModelScope.launch { settingsDataStore.setChallengeMode(mode) }
    }

    /**
     * Only the coding type is written here; SettingsDataStore stores the CODING mode in the same
     * edit.
     */
    fun setCodingChallengeType(type: CodingChallengeType) {
        // selecting coding type implies switching to CODING
        _uiState.update { it.copy(challengeMode = ChallengeMode.CODING, codingChallengeType = type) }
        viewModelScope.launch { settingsDataStore.setCodingChallengeType(type) }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a SettingsViewModel. The unchecked cast
         * means a request for a different class surfaces only where the result is used.
         */
        fun provideFactory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return SettingsViewModel(
                        foregroundAppRepository = AppContainer.getForegroundAppRepository(context),
                        settingsDataStore = AppContainer.getSettingsDataStore(context),
                        appContext = context.applicationContext
                    ) as T
                }
            }
        }
    }
}
