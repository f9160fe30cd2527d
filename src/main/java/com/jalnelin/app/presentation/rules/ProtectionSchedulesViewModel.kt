/*
 * Holds the screen state for listing, filtering, toggling, deleting and saving per-app protection
 * schedules, fed by two repository streams. Construction starts two collectors: one turns
 * installed launchable apps into a package-to-name map, the other keeps the rule list
 * newest-first. Both merge into the single state flow with update, so neither overwrites the
 * other's fields. Deletion takes two steps: a prompt stores the rule, then confirmation deletes
 * it. Saving validates synchronously before any repository write.
 */
package com.jalnelin.app.presentation.rules

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalnelin.app.data.repository.AppRepository
import com.jalnelin.app.data.repository.ProtectionRulesRepository
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.domain.rules.ProtectionRuleEvaluator
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProtectionSchedulesViewModel(
    private val rulesRepository: ProtectionRulesRepository,
    private val appRepository: AppRepository
) : ViewModel() {

    /**
     * Starts with isLoading true; only an emission from the rules stream clears it, and app-name
     * emissions leave it unchanged.
     */
    private val _uiState = MutableStateFlow(ProtectionSchedulesUiState(isLoading = true))
    val uiState: StateFlow<ProtectionSchedulesUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    private fun loadData() {
        // The two child launches run concurrently, so a slow or endless app stream does not hold
        // back the rules; both are cancelled with the view model scope.
        viewModelScope.launch {
            // Load apps
            launch {
                appRepository.installedLaunchableApps.collect { apps ->
                    _uiState.update { state ->
                        state.copy(appNamesMap = apps.associate { it.packageName to it.appName })
                    }
                }
            }

            // Load rules
            launch {
                // Newest first, for example a rule created at 200 is listed before one created at
                // 100.
                rulesRepository.observeRules().collect { rules ->
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            rules = rules.sortedByDescending { it.createdAt }
                        )
                    }
                }
            }
        }
    }

    /**
     * Passing null clears the filter; the value is only stored here and no list is filtered in
     * this class.
     */
    fun selectPackageFilter(packageName: String?) {
        _uiState.update { it.copy(selectedPackage = packageName) }
    }

    /**
     * Writes the inverse of the passed rule's flag, so a stale rule object can flip it the wrong
     * way; the UI sees the change through the rules stream.
     */
    fun toggleRuleEnabled(rule: ProtectionRule) {
        viewModelScope.launch {
            rulesRepository.setRuleEnabled(rule.id, !rule.enabled)
        }
    }

    fun promptDeleteRule(rule: ProtectionRule) {
        _uiState.update { it.copy(deleteConfirmationRule = rule) }
    }

    fun dismissDeletePrompt() {
        _uiState.update { it.copy(deleteConfirmationRule = null) }
    }

    fun confirmDeleteRule() {
        // The pending rule is read before launching, and nothing happens if no prompt is open.
        val rule = _uiState.value.deleteConfirmationRule ?: return
        viewModelScope.launch {
            rulesRepository.deleteRule(rule.id)
            // The prompt is cleared only after deleteRule returns, so if it throws the dialog
            // stays open.
            _uiState.update { it.copy(deleteConfirmationRule = null) }
        }
    }

    fun saveSchedule(
        existingRuleId: String?,
        packageName: String,
        startDateTime: LocalDateTime?,
        endDateTime: LocalDateTime?,
        enabled: Boolean,
        onSuccess: () -> Unit
    ) {
        // A validation error returns here without launching a coroutine. If either date is still
        // null after validation passes, the !! below throw inside the try and are reported as
        // errorMessage.
        val validation = ProtectionRuleEvaluator.validateSchedule(startDateTime, endDateTime, packageName)
        if (validation is ProtectionRuleEvaluator.ValidationResult.Error) {
            _uiState.update { it.copy(validationError = validation.message) }
            return
        }

        viewModelScope.launch {
            try {
                // An existing id means update: the id is kept, and only updatedAt is set, not
                // createdAt.
                if (existingRuleId != null) {
                    // Update existing
                    val rule = ProtectionRule(
                        id = existingRuleId,
                        packageName = packageName,
                        enabled = enabled,
                        startDateTime = startDateTime!!,
                        endDateTime = endDateTime!!,
                        updatedAt = System.currentTimeMillis()
                    )
                    rulesRepository.updateRule(rule)
                } else {
                    // Add new
                    val rule = ProtectionRule(
                        id = UUID.randomUUID().toString(),
                        packageName = packageName,
                        enabled = enabled,
                        startDateTime = startDateTime!!,
                        endDateTime = endDateTime!!,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                    rulesRepository.addRule(rule)
                }

                _uiState.update { it.copy(validationError = null) }
                // Runs only after the repository call returns without throwing; errorMessage is
                // left as it was.
                onSuccess()
            } catch (e: Exception) {
                // Uses the fallback text when the exception carries no message.
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to save schedule") }
            }
        }
    }

    fun clearErrors() {
        _uiState.update { it.copy(errorMessage = null, validationError = null) }
    }

    companion object {
        fun provideFactory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val rulesRepo = AppContainer.getProtectionRulesRepository(context)
                    val appRepo = AppContainer.getRepository(context)
                    return ProtectionSchedulesViewModel(rulesRepo, appRepo) as T
                }
            }
        }
    }
}
