package com.jalnelin.app.presentation.rules

import com.jalnelin.app.domain.model.rules.ProtectionRule

/**
 * Defaults describe an idle screen: not loading, no rules, and neither the rule form nor the
 * delete prompt open, since both editingRule and deleteConfirmationRule start null.
 */
data class ProtectionSchedulesUiState(
    val isLoading: Boolean = false,
    val rules: List<ProtectionRule> = emptyList(),
    /** Resolved app labels, keyed by package name. */
    val appNamesMap: Map<String, String> = emptyMap(),
    val selectedPackage: String? = null,
    /** Non-null while the rule form is open (create or edit). */
    val editingRule: ProtectionRule? = null,
    /** Generic form-level validation/persistence error (e.g. failed save). */
    val errorMessage: String? = null,
    /** Validation message shown in the form; null when there is none. */
    val validationError: String? = null,
    /**
     * Non-null while the delete confirmation prompt is being shown.
     * Holds the rule that should be deleted if the user confirms. Null means
     * no confirmation is in progress (the prompt is hidden).
     */
    val deleteConfirmationRule: ProtectionRule? = null,
)
