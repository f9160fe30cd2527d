package com.jalnelin.app.data.repository

import com.jalnelin.app.domain.model.rules.ProtectionRule
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Repository contract for managing app protection rules including time-based access controls.
 */
interface ProtectionRulesRepository {
    suspend fun getAllRules(): List<ProtectionRule>

    suspend fun getRulesForPackage(packageName: String): List<ProtectionRule>

    suspend fun addRule(rule: ProtectionRule)

    suspend fun updateRule(rule: ProtectionRule)

    suspend fun deleteRule(ruleId: String)

    suspend fun setRuleEnabled(
        ruleId: String,
        enabled: Boolean
    )

    /**
     * Returns true if protection is active for this package at [currentTime].
     */
    suspend fun isProtectionActive(
        packageName: String,
        currentTime: LocalDateTime
    ): Boolean

    /**
     * Unlike getAllRules, this keeps emitting as rules change, so collectors stay current.
     */
    fun observeRules(): Flow<List<ProtectionRule>>

    fun observeRulesForPackage(packageName: String): Flow<List<ProtectionRule>>

    /**
     * Reports whether any rule exists, not whether one is active now; isProtectionActive answers
     * that.
     */
    suspend fun hasRules(packageName: String): Boolean
}
