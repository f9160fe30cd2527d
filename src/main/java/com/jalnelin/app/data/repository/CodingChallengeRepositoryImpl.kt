/*
 * Serves coding challenges for one CodingChallengeType at a time: loadChallenges reads that type's
 * JSON asset once, parseChallenge turns each entry into a CodingChallenge, and the list is cached
 * per type for every later lookup. selectNextChallenge picks a random challenge, preferring ones
 * whose IDs are missing from the data store's solved records. getActiveChallengeForPackage keeps a
 * package on the same challenge between calls, and clearActiveChallengeForPackage drops that
 * assignment so the next call selects again. Solved state is only read and written through the
 * data store.
 */
package com.jalnelin.app.data.repository

import android.content.Context
import android.util.Log
import com.jalnelin.app.data.local.CtfChallengeDataStore
import com.jalnelin.app.domain.model.coding.CodingChallenge
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.domain.model.coding.CodingMode
import com.jalnelin.app.domain.model.ctf.CtfDifficulty
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "CodingChallengeRepo"

/**
 * Implementation for coding-based unlock challenges.
 * Loads challenges from bundled JSON assets, tracks solved state via
 * [CtfChallengeDataStore], and provides selection/lifecycle helpers.
 *
 * Each coding type has its own asset file and cache entry keyed by
 * [CodingChallengeType].
 */
class CodingChallengeRepositoryImpl(
    private val context: Context,
    private val dataStore: CtfChallengeDataStore
) : CodingChallengeRepository {

    /**
     * Filled lazily by loadChallenges; entries are never removed, so each asset is parsed at most
     * once per type unless two threads race on the first load.
     */
    private val challengesCache =
        ConcurrentHashMap<CodingChallengeType, List<CodingChallenge>>()

    /** Maps package name → active challenge ID for lifecycle management. */
    private val activeChallengesByPackage =
        ConcurrentHashMap<String, String>()

    private fun loadChallenges(type: CodingChallengeType): List<CodingChallenge> {
        // A cache hit skips all asset and JSON work.
        challengesCache[type]?.let { return it }

        // Any exception here (missing asset, malformed JSON, a missing required key in any entry)
        // discards the whole list and yields an empty one, which is then cached like a successful
        // result.
        val loaded = try {
            val json = context.assets.open(type.assetFileName)
                .bufferedReader()
                .use { it.readText() }
            val array = JSONArray(json)
            val list = mutableListOf<CodingChallenge>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(parseChallenge(obj))
            }
            Log.i(TAG, "Loaded ${list.size} ${type.displayName} challenges from ${type.assetFileName}")
            list
        } catch (e: Exception) {
            Log.e(TAG, "Error loading ${type.displayName} challenges from ${type.assetFileName}", e)
            emptyList()
        }

        // putIfAbsent makes concurrent first loads agree: whichever list was stored first is
        // returned to every caller.
        return challengesCache.putIfAbsent(type, loaded) ?: loaded
    }

    private fun parseChallenge(obj: JSONObject): CodingChallenge {
        val hintsList = mutableListOf<String>()
        // Hints are optional; a missing array leaves an empty list.
        val hintsArray = obj.optJSONArray("hints")
        if (hintsArray != null) {
            for (h in 0 until hintsArray.length()) {
                hintsList.add(hintsArray.getString(h))
            }
        }

        val difficultyStr = obj.getString("difficulty")
        // valueOf needs an exact constant name, so any other string falls back to EASY.
        val difficulty = try {
            CtfDifficulty.valueOf(difficultyStr)
        } catch (_: Exception) {
            CtfDifficulty.EASY
        }

        // optString gives "" for a missing key and "null" for a JSON null, so the takeUnless
        // checks turn missing, null and blank values into Kotlin null; xp defaults to 100.
        return CodingChallenge(
            id = obj.getString("id"),
            title = obj.getString("title"),
            category = obj.getString("category"),
            difficulty = difficulty,
            mode = CodingMode.fromJson(obj.getString("mode")),
            description = obj.getString("description"),
            objective = obj.getString("objective"),
            code = obj.optString("code").takeUnless { it == "null" || it.isBlank() },
            schema = obj.optString("schema").takeUnless { it == "null" || it.isBlank() },
            sampleData = obj.optString("sample_data")
                .takeUnless { it == "null" || it.isBlank() },
            testInput = obj.optString("test_input")
                .takeUnless { it == "null" || it.isBlank() },
            expectedOutput = obj.getString("expected_output"),
            flag = obj.getString("flag"),
            explanation = obj.getString("explanation"),
            hints = hintsList,
            xp = obj.optInt("xp", 100)
        )
    }

    override fun getAllChallenges(type: CodingChallengeType): List<CodingChallenge> =
        loadChallenges(type)

    override fun getChallengeById(id: String, type: CodingChallengeType): CodingChallenge? =
        loadChallenges(type).find { it.id == id }

    override fun getActiveChallengeForPackage(
        packageName: String,
        type: CodingChallengeType
    ): CodingChallenge {
        // The remembered ID is looked up only in the given type, so an ID not found there is
        // replaced by a fresh selection.
        val activeId = activeChallengesByPackage[packageName]
        if (activeId != null) {
            getChallengeById(activeId, type)?.let { return it }
        }
        val next = selectNextChallenge(type)
        activeChallengesByPackage[packageName] = next.id
        return next
    }

    override fun clearActiveChallengeForPackage(packageName: String) {
        activeChallengesByPackage.remove(packageName)
    }

    override fun selectNextChallenge(type: CodingChallengeType): CodingChallenge {
        val challenges = loadChallenges(type)
        // An asset that failed to load also ends up here, since its cached list is empty.
        if (challenges.isEmpty()) {
            throw IllegalStateException("No ${type.displayName} challenges available")
        }
        // runBlocking blocks the caller until the store emits once; any failure counts as nothing
        // solved.
        val solvedIds = runCatching {
            runBlocking { dataStore.solvedRecordsFlow.first() }
                .map { it.challengeId }
                .toSet()
        }.getOrDefault(emptySet())
        val unsolved = challenges.filter { it.id !in solvedIds }
        // With 5 challenges and 2 solved, one of the other 3 is chosen; once all 5 are solved, any
        // of the 5 may repeat.
        return if (unsolved.isNotEmpty()) unsolved.random() else challenges.random()
    }

    override val solvedRecords: Flow<List<SolvedChallengeRecord>>
        get() = dataStore.solvedRecordsFlow

    override suspend fun markChallengeSolved(record: SolvedChallengeRecord) {
        dataStore.recordSolvedChallenge(record)
    }

    /**
     * Returns 0 for a type whose asset failed to load.
     */
    override fun getTotalChallengeCount(type: CodingChallengeType): Int =
        loadChallenges(type).size
}
