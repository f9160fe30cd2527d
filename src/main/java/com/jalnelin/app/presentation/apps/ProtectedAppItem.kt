/*
 * Wraps one installed app and its protection rules to answer, for a single fixed moment, whether
 * protection is in force and what the schedule column should show. The app's own flag decides
 * whether it is protected at all, and its rules only narrow when. A protected app with no rules
 * counts as locked at any time. Both checks use currentTime, which is captured once when the item
 * is built, so an item keeps reporting that moment until a new one is made.
 */
package com.jalnelin.app.presentation.apps

import com.jalnelin.app.domain.model.InstalledApp
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.domain.rules.ProtectionRuleEvaluator
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * UI model combining app info with its protection rules status.
 */
data class ProtectedAppItem(
    val app: InstalledApp,
    val rules: List<ProtectionRule> = emptyList(),
    val currentTime: LocalDateTime = LocalDateTime.now(ZoneId.systemDefault())
) {
    val packageName: String get() = app.packageName
    val appName: String get() = app.appName
    val isProtected: Boolean get() = app.isProtected
    val hasRules: Boolean get() = rules.isNotEmpty()
    /**
     * A protected app with an empty rule list is treated as locked at all times, not as
     * unprotected.
     */
    val isAlwaysProtected: Boolean get() = isProtected && !hasRules

    /** Whether protection is active at the current time */
    val isProtectionActiveNow: Boolean
        get() = when {
            !isProtected -> false
            !hasRules -> true // Always protected, no rules
            else -> ProtectionRuleEvaluator.isAnyActive(rules, currentTime)
        }

    /** Summary text for the schedule column */
    val scheduleSummary: String
        get() = when {
            !isProtected -> "Not protected"
            !hasRules -> "Always"
            else -> {
                // Disabled rules are dropped here only for display, while isProtectionActiveNow
                // passes the full list to the evaluator.
                val enabledRules = rules.filter { it.enabled }
                if (enabledRules.isEmpty()) {
                    "Disabled"
                } else {
                    // Find the most relevant rule (active one, or first one)
                    val displayRule = enabledRules.find { ProtectionRuleEvaluator.isActive(it, currentTime) }
                        ?: enabledRules.first()
                    
                    val start = displayRule.startDateTime
                    val end = displayRule.endDateTime
                    
                    // Compares calendar dates only. For example, 8 Jan 12:00 to 8 Jan 18:00 gives
                    // "8 Jan, 12:00 – 18:00". The abbreviation comes from the enum name, so
                    // JANUARY becomes "Jan" whatever the device locale.
                    if (start.toLocalDate() == end.toLocalDate()) {
                        // Same day: "8 Jan, 12:00 – 18:00"
                        val month = start.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
                        "${start.dayOfMonth} $month, %02d:%02d – %02d:%02d".format(
                            start.hour, start.minute,
                            end.hour, end.minute
                        )
                    } else {
                        // Different days: "8 Jan 12:00 – 10 Jan 18:00"
                        val startMonth = start.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
                        // For example, 8 Jan 09:05 to 10 Jan 18:00 gives "8 Jan 09:05 – 10 Jan
                        // 18:00", with %02d zero-padding single-digit hours and minutes.
                        val endMonth = end.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
                        "${start.dayOfMonth} $startMonth %02d:%02d – ${end.dayOfMonth} $endMonth %02d:%02d".format(
                            start.hour, start.minute,
                            end.hour, end.minute
                        )
                    }
                }
            }
        }
}
