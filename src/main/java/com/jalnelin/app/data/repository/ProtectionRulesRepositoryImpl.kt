/*
 * Serves protection rules from ProtectionRulesDataStore as live flows or one-shot reads, narrowing
 * to a package by filtering the full list in memory. Writes pass straight to the store, and
 * updates restamp updatedAt first.
 */
package com.jalnelin.app.data.repository

import com.jalnelin.app.data.local.ProtectionRulesDataStore
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.domain.rules.ProtectionRuleEvaluator
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProtectionRulesRepositoryImpl(
    private val dataStore: ProtectionRulesDataStore
) : ProtectionRulesRepository {

    override fun observeRules(): Flow<List<ProtectionRule>> = dataStore.rulesFlow

    override fun observeRulesForPackage(packageName: String): Flow<List<ProtectionRule>> {
        // Re-emits on any change to the rule set, even one touching only other packages.
        return dataStore.rulesFlow.map { rules -> rules.filter { it.packageName == packageName } }
    }

    override suspend fun getAllRules(): List<ProtectionRule> = dataStore.getAllRules()

    override suspend fun getRulesForPackage(packageName: String): List<ProtectionRule> {
        // Loads every rule on each call; hasRules and isProtectionActive both go through here.
        return dataStore.getAllRules().filter { it.packageName == packageName }
    }

    override suspend fun hasRules(packageName: String): Boolean {
        return getRulesForPackage(packageName).isNotEmpty()
    }

    override suspend fun isProtectionActive(packageName: String, currentTime: LocalDateTime): Boolean {
        val rules = getRulesForPackage(packageName)
        // A package without rules is always protected.
        if (rules.isEmpty()) return true
        return ProtectionRuleEvaluator.isAnyActive(rules, currentTime)
    }

    override suspend fun addRule(rule: ProtectionRule) {
        // Unlike updateRule, the rule's updatedAt is saved unchanged.
        dataStore.saveRule(rule)
    }

    override suspend fun updateRule(rule: ProtectionRule) {
        // Stamped with wall-clock epoch milliseconds, not currentTime.
        dataStore.saveRule(rule.copy(updatedAt = System.currentTimeMillis()))
    }

    /**
     * Deleting a package's last rule makes isProtectionActive return true for it again.
     */
    override suspend fun deleteRule(ruleId: String) {
        dataStore.deleteRule(ruleId)
    }

    override suspend fun setRuleEnabled(ruleId: String, enabled: Boolean) {
        dataStore.setRuleEnabled(ruleId, enabled)
    }
}
