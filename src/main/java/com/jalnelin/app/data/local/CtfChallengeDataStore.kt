/*
 * Persists solved challenge records as one JSON array string under a single Preferences key and
 * exposes them as flows. solvedRecordsFlow parses that string on every DataStore emission, and
 * userStatsFlow folds the parsed list into totals. recordSolvedChallenge parses the same string
 * inside an edit, replaces any record with the same challengeId, and writes the whole array back.
 */
package com.jalnelin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jalnelin.app.domain.model.ctf.CtfUserStats
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level delegate so the process holds a single DataStore for "ctf_challenges_store"; DataStore
 * does not allow two active instances on one file.
 */
internal val Context.ctfDataStore: DataStore<Preferences> by preferencesDataStore(name = "ctf_challenges_store")

class CtfChallengeDataStore(private val context: Context) {

    companion object {
        internal val SOLVED_RECORDS_KEY = stringPreferencesKey("solved_challenge_records_json")
    }

    // Recuperar lista de desafíos resueltos persistidos en DataStore
    val solvedRecordsFlow: Flow<List<SolvedChallengeRecord>> = context.ctfDataStore.data.map { prefs ->
        val jsonString = prefs[SOLVED_RECORDS_KEY] ?: "[]"
        // Any failure, such as malformed JSON or a missing challengeId, scoreEarned, attemptsCount
        // or hintsUsed key, empties the whole list, not just the bad entry.
        try {
            val jsonArray = JSONArray(jsonString)
            val resultList = mutableListOf<SolvedChallengeRecord>()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                // A missing "solved" reads as true and a missing "solvedAt" as the current time,
                // so that time changes on each emission.
                resultList.add(
                    SolvedChallengeRecord(
                        challengeId = item.getString("challengeId"),
                        solved = item.optBoolean("solved", true),
                        scoreEarned = item.getInt("scoreEarned"),
                        attemptsCount = item.getInt("attemptsCount"),
                        hintsUsed = item.getInt("hintsUsed"),
                        solvedAt = item.optLong("solvedAt", System.currentTimeMillis())
                    )
                )
            }
            resultList
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Counts every record regardless of its solved flag; records scoring 50 and 30 with 2 and 1
    // attempts give totalSolved 2, totalAttempts 3, totalXp 80.
    val userStatsFlow: Flow<CtfUserStats> = solvedRecordsFlow.map { records ->
        CtfUserStats(
            totalSolved = records.size,
            totalAttempts = records.sumOf { it.attemptsCount },
            totalXp = records.sumOf { it.scoreEarned }
        )
    }

    suspend fun recordSolvedChallenge(record: SolvedChallengeRecord) {
        // edit runs this read-modify-write as one transaction, so concurrent calls apply one after
        // another instead of overwriting each other.
        context.ctfDataStore.edit { prefs ->
            val existingJson = prefs[SOLVED_RECORDS_KEY] ?: "[]"
            val recordsList = mutableListOf<SolvedChallengeRecord>()
            // If parsing fails here, the list is cleared and the stored array is rewritten holding
            // only the new record.
            try {
                val jsonArray = JSONArray(existingJson)
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    recordsList.add(
                        SolvedChallengeRecord(
                            challengeId = item.getString("challengeId"),
                            solved = item.optBoolean("solved", true),
                            scoreEarned = item.getInt("scoreEarned"),
                            attemptsCount = item.getInt("attemptsCount"),
                            hintsUsed = item.getInt("hintsUsed"),
                            solvedAt = item.optLong("solvedAt", System.currentTimeMillis())
                        )
                    )
                }
            } catch (e: Exception) {
                // Ignorar error de parseo inicial, se inicializa como lista vacía
                recordsList.clear()
            }

            // Evitar duplicados del mismo challengeId
            recordsList.removeAll { it.challengeId == record.challengeId }
            // Re-solving an id moves it to the end: stored [a, b] plus a new a gives [b, a].
            recordsList.add(record)

            // Serializar de vuelta a String JSON
            val updatedJsonArray = JSONArray()
            recordsList.forEach { r ->
                val obj = JSONObject()
                obj.put("challengeId", r.challengeId)
                obj.put("solved", r.solved)
                obj.put("scoreEarned", r.scoreEarned)
                obj.put("attemptsCount", r.attemptsCount)
                obj.put("hintsUsed", r.hintsUsed)
                obj.put("solvedAt", r.solvedAt)
                updatedJsonArray.put(obj)
            }
            // The complete list is written back under the single key in one string.
            prefs[SOLVED_RECORDS_KEY] = updatedJsonArray.toString()
        }
    }
}
