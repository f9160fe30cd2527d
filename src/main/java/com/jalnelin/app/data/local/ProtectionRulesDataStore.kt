/*
 * Stores protection rules as one JSON array string under a single key in a preferences DataStore
 * and exposes them as a Flow that re-parses the whole array on every emission. Each write method
 * runs inside edit: it reads the current string, parses it to a list, changes that list and writes
 * the whole array back, so every write rewrites all rules. parseRules and serializeRules must
 * agree on field names and the ISO local date-time format for a saved rule to read back. Entries
 * that fail to parse are left out of reads and so are also gone after the next write.
 */
package com.jalnelin.app.data.local

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.jalnelin.app.domain.model.rules.ProtectionRule

import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ProtectionRulesStore"

/**
 * The delegate creates one DataStore per process for this file name; opening the same file through
 * a second DataStore instance would conflict.
 */
private val Context.protectionRulesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ctf_protection_rules_store"
)

/**
 * DataStore<Preferences> store for protection rules, kept as a single JSON array.
 */
class ProtectionRulesDataStore(private val context: Context) {

    companion object {
        private val KEY_PROTECTION_RULES = stringPreferencesKey("protection_rules_json")
        private val ISO_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    }

    /** Reactive stream of all stored rules; read errors (IOException) yield empty preferences */
    val rulesFlow: Flow<List<ProtectionRule>> = context.protectionRulesDataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read failure becomes empty preferences, so the map below falls back to "[]"
                // and emits an empty list; any other exception still reaches the collector.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val rulesJson = preferences[KEY_PROTECTION_RULES] ?: "[]"
            parseRules(rulesJson)
        }

    /** Retrieves all protection rules stored on disk */
    suspend fun getAllRules(): List<ProtectionRule> {
        // first() takes the current snapshot and then stops collecting.
        return rulesFlow.first()
    }

    /** Inserts or updates an existing protection rule in our local JSON store */
    suspend fun saveRule(rule: ProtectionRule) {
        context.protectionRulesDataStore.edit { preferences ->
            val rawJson = preferences[KEY_PROTECTION_RULES] ?: "[]"
            val currentList = parseRules(rawJson).toMutableList()
            
            // Rules match on id alone; if duplicates exist, only the first match is replaced.
            val index = currentList.indexOfFirst { it.id == rule.id }
            if (index >= 0) {
                // The rule is stored exactly as passed; unlike setRuleEnabled, updatedAt is not
                // refreshed here.
                currentList[index] = rule // update
            } else {
                currentList.add(rule) // insert
            }
            
            preferences[KEY_PROTECTION_RULES] = serializeRules(currentList)
        }
    }

    /** Completely deletes a protection rule by its unique id */
    suspend fun deleteRule(ruleId: String) {
        context.protectionRulesDataStore.edit { preferences ->
            val rawJson = preferences[KEY_PROTECTION_RULES] ?: "[]"
            val currentList = parseRules(rawJson).toMutableList()
            // Removes every entry with this id; an unknown id leaves the list unchanged, but the
            // array is still rewritten.
            currentList.removeAll { it.id == ruleId }
            preferences[KEY_PROTECTION_RULES] = serializeRules(currentList)
        }
    }

    /** Marks a rule as enabled or disabled directly */
    suspend fun setRuleEnabled(ruleId: String, enabled: Boolean) {
        context.protectionRulesDataStore.edit { preferences ->
            val rawJson = preferences[KEY_PROTECTION_RULES] ?: "[]"
            val currentList = parseRules(rawJson).toMutableList()
            val index = currentList.indexOfFirst { it.id == ruleId }
            // With an unknown id nothing is written, so the stored string stays untouched.
            if (index >= 0) {
                val existing = currentList[index]
                currentList[index] = existing.copy(
                    enabled = enabled,
                    updatedAt = System.currentTimeMillis()
                )
                preferences[KEY_PROTECTION_RULES] = serializeRules(currentList)
            }
        }
    }

    /** Parses the stored JSON array, skipping malformed rule entries; returns an empty list if the array itself is unreadable */
    private fun parseRules(jsonString: String): List<ProtectionRule> {
        val list = mutableListOf<ProtectionRule>()
        try {
            val array = JSONArray(jsonString)
            for (i in 0 until array.length()) {
                // This call sits outside the inner try, so an element that is not an object is
                // caught by the outer catch and the whole result becomes an empty list, not one
                // skipped entry.
                val obj = array.getJSONObject(i)
                try {
                    val id = obj.getString("id")
                    val packageName = obj.getString("packageName")
                    // A rule saved without an enabled flag reads back as enabled.
                    val enabled = obj.optBoolean("enabled", true)
                    
                    // Invalid dates throw here and the entry is skipped
                    val startStr = obj.getString("startDateTime")
                    val endStr = obj.getString("endDateTime")
                    val startDateTime = LocalDateTime.parse(startStr, ISO_FORMATTER)
                    val endDateTime = LocalDateTime.parse(endStr, ISO_FORMATTER)
                    
                    // Missing timestamps default to the time of parsing, so they can differ on
                    // every read until the rule is saved again.
                    val createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                    val updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                    
                    list.add(
                        ProtectionRule(
                            id = id,
                            packageName = packageName,
                            enabled = enabled,
                            startDateTime = startDateTime,
                            endDateTime = endDateTime,
                            createdAt = createdAt,
                            updatedAt = updatedAt
                        )
                    )
                } catch (parseEx: Exception) {
                    // optString gives an empty string when the id itself is missing, so the log
                    // still names the index.
                    Log.e(TAG, "Skipping corrupted or malformed rule entry at index $i: ${obj.optString("id")}", parseEx)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse protection rules json", e)
            return emptyList()
        }
        return list
    }

    private fun serializeRules(rules: List<ProtectionRule>): String {
        val array = JSONArray()
        for (rule in rules) {
            val obj = JSONObject()
            obj.put("id", rule.id)
            obj.put("packageName", rule.packageName)
            obj.put("enabled", rule.enabled)
            // ISO_LOCAL_DATE_TIME writes no zone or offset, matching the formatter used by
            // parseRules so the value reads back unchanged.
            obj.put("startDateTime", rule.startDateTime.format(ISO_FORMATTER))
            obj.put("endDateTime", rule.endDateTime.format(ISO_FORMATTER))
            obj.put("createdAt", rule.createdAt)
            obj.put("updatedAt", rule.updatedAt)
            array.put(obj)
        }
        return array.toString()
    }
}
