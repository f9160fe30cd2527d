/*
 * Loads a bank of CTF challenges and a pack manifest from bundled JSON assets, each parsed once on
 * first use and then kept in memory. Challenge selection picks at random, preferring challenges
 * whose ids are not in the data store's solved records. A concurrent in-memory map pins one active
 * challenge per package name until it is cleared, so repeated lookups return the same challenge.
 * Solved records, user stats and solve writes are passed straight through to the data store.
 */
package com.jalnelin.app.data.repository

import android.content.Context
import android.util.Log

import com.jalnelin.app.data.local.CtfChallengeDataStore
import com.jalnelin.app.domain.model.ctf.CtfCategory
import com.jalnelin.app.domain.model.ctf.CtfChallenge
import com.jalnelin.app.domain.model.ctf.CtfDifficulty
import com.jalnelin.app.domain.model.ctf.CtfEnvironment
import com.jalnelin.app.domain.model.ctf.CtfPackManifest
import com.jalnelin.app.domain.model.ctf.CtfUserStats
import com.jalnelin.app.domain.model.ctf.NetworkPacket
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import com.jalnelin.app.domain.model.ctf.VirtualFile
import com.jalnelin.app.domain.model.ctf.WebPage

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "CtfChallengeRepo"

class CtfChallengeRepositoryImpl(
    private val context: Context,
    private val dataStore: CtfChallengeDataStore
) : CtfChallengeRepository {
    /**
     * Package name to challenge id. Held only in memory, so it is empty again after the process
     * restarts; each stored id is resolved against the loaded bank on lookup.
     */
    private val activeChallengesByPackage = ConcurrentHashMap<String, String>()

    /**
     * Lazy caches whatever the loader returns, null included, so a failed read is never retried
     * during this instance's life.
     */
    private val cachedBuiltinManifest: CtfPackManifest? by lazy { loadManifestFromAssets() }
    private fun loadManifestFromAssets(): CtfPackManifest? {
        // A missing manifest is not an error
        val stream = try {
            // Failure to open, such as an absent file, returns null before any parsing.
            context.assets.open("ctf/packs/builtin/manifest.json")
        } catch (e: Exception) {
            return null
        }
        return try {
            // use closes the reader once the whole file has been read into one string.
            val json = stream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // Categories are optional and become an empty list; the other fields are required, and
            // a missing one throws into the catch below, giving null.
            val catsArr = obj.optJSONArray("categories")
            val cats = mutableListOf<String>()
            if (catsArr != null) {
                for (i in 0 until catsArr.length()) cats.add(catsArr.getString(i))
            }
            CtfPackManifest(
                packId = obj.getString("packId"),
                packVersion = obj.getInt("packVersion"),
                schemaVersion = obj.getInt("schemaVersion"),
                releaseDate = obj.getString("releaseDate"),
                challengeCount = obj.getInt("challengeCount"),
                categories = cats
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error loading manifest from assets", e)
            null
        }
    }

    /**
     * Parsed once on first access; an empty result from a failed load is cached too, so later
     * calls see an empty bank.
     */
    private val challengesList: List<CtfChallenge> by lazy {
        loadChallengesFromAssets()
    }

    private fun loadChallengesFromAssets(): List<CtfChallenge> {
        // Try built-in pack path first, fall back to root path
        val jsonString = try {
            context.assets.open("ctf/packs/builtin/challenges.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            try {
                // Reached only when the built-in pack path cannot be opened or read.
                context.assets.open("ctf/challenges.json").bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading challenges from assets", e)
                return emptyList()
            }
        }

        // One malformed entry, such as an unknown category name, fails the whole array, so the
        // result is all challenges or none.
        return try {
            val jsonArray = JSONArray(jsonString)
            (0 until jsonArray.length()).map { i -> parseChallenge(jsonArray.getJSONObject(i)) }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading challenges from assets", e)
            emptyList()
        }
    }

    private fun parseChallenge(json: JSONObject): CtfChallenge {
        // A challenge with no environment object gets an empty one, so every list below is empty
        // and every tool flag defaults to false.
        val envJson = json.optJSONObject("environment") ?: JSONObject()
        
        // Parse files
        val filesList = mutableListOf<VirtualFile>()
        val filesArr = envJson.optJSONArray("files")
        if (filesArr != null) {
            for (j in 0 until filesArr.length()) {
                // path and content are required; isHidden defaults to false and permissions to
                // "-rw-r--r--".
                val f = filesArr.getJSONObject(j)
                filesList.add(
                    VirtualFile(
                        path = f.getString("path"),
                        content = f.getString("content"),
                        isHidden = f.optBoolean("isHidden", false),
                        permissions = f.optString("permissions", "-rw-r--r--")
                    )
                )
            }
        }

        // Parse packets
        val packetsList = mutableListOf<NetworkPacket>()
        val packetsArr = envJson.optJSONArray("packets")
        if (packetsArr != null) {
            for (k in 0 until packetsArr.length()) {
                // Only details is optional, defaulting to an empty string; the other packet fields
                // throw if absent.
                val p = packetsArr.getJSONObject(k)
                packetsList.add(
                    NetworkPacket(
                        id = p.getInt("id"),
                        source = p.getString("source"),
                        destination = p.getString("destination"),
                        protocol = p.getString("protocol"),
                        info = p.getString("info"),
                        details = p.optString("details", "")
                    )
                )
            }
        }

        // Parse web pages
        val webPagesList = mutableListOf<WebPage>()
        val webArr = envJson.optJSONArray("webPages")
        if (webArr != null) {
            for (w in 0 until webArr.length()) {
                // All three page fields are required.
                val wp = webArr.getJSONObject(w)
                webPagesList.add(
                    WebPage(
                        path = wp.getString("path"),
                        title = wp.getString("title"),
                        htmlBody = wp.getString("htmlBody")
                    )
                )
            }
        }

        // Environment setup
        val environment = CtfEnvironment(
            files = filesList,
            packets = packetsList,
            webPages = webPagesList,
            terminalInitialDir = envJson.optString("terminalInitialDir", "/home/ctf"),
            hasTerminal = envJson.optBoolean("hasTerminal", false),
            hasDecoder = envJson.optBoolean("hasDecoder", false),
            hasFiles = envJson.optBoolean("hasFiles", false),
            hasNetwork = envJson.optBoolean("hasNetwork", false),
            hasWeb = envJson.optBoolean("hasWeb", false)
        )

        // Parse hints array
        val hintsList = mutableListOf<String>()
        val hintsArr = json.optJSONArray("hints")
        if (hintsArr != null) {
            for (h in 0 until hintsArr.length()) {
                hintsList.add(hintsArr.getString(h))
            }
        }

        // category and difficulty must match enum constant names exactly, or valueOf throws and
        // the whole bank load is dropped; xp defaults to 100.
        return CtfChallenge(
            id = json.getString("id"),
            title = json.getString("title"),
            category = CtfCategory.valueOf(json.getString("category")),
            difficulty = CtfDifficulty.valueOf(json.getString("difficulty")),
            description = json.getString("description"),
            objective = json.getString("objective"),
            flag = json.getString("flag"),
            hints = hintsList,
            explanation = json.getString("explanation"),
            xp = json.optInt("xp", 100),
            environment = environment
        )
    }

    /**
     * Returns the same cached list on every call.
     */
    override fun getAllChallenges(): List<CtfChallenge> = challengesList

    override fun getChallengeById(id: String): CtfChallenge? {
        // Linear search; with duplicate ids, the first in asset order wins.
        return challengesList.find { it.id == id }
    }

    override fun getBuiltinManifest(): CtfPackManifest? = cachedBuiltinManifest

    override fun getActiveChallengeForPackage(packageName: String): CtfChallenge {
        // A stored id that no longer resolves falls through, and a freshly selected challenge
        // replaces it in the map.
        activeChallengesByPackage[packageName]?.let { challengeId ->
            getChallengeById(challengeId)?.let { return it }
        }
        val selectedChallenge = selectNextChallenge()
        activeChallengesByPackage[packageName] = selectedChallenge.id
        return selectedChallenge
    }

    override fun clearActiveChallengeForPackage(packageName: String) {
        // The next lookup for this package selects a new challenge.
        activeChallengesByPackage.remove(packageName)
    }

    override fun selectNextChallenge(): CtfChallenge {
        // Also reached when both asset loads failed, since the bank is then empty.
        if (challengesList.isEmpty()) throw IllegalStateException("No challenges available in bank")

        // Read the solved ids synchronously; any failure counts as nothing solved
        val solvedIds = runCatching {
            // Blocks the calling thread until the data store emits its first value.
            runBlocking {
                dataStore.solvedRecordsFlow.first().map { it.challengeId }.toSet()
            }
        }.getOrDefault(emptySet())

        // Filter challenges not yet solved
        val unsolved = challengesList.filter { !solvedIds.contains(it.id) }
        // With 10 challenges and 3 solved, the pick is among the other 7; once all 10 are solved,
        // any of the 10 can be returned again.
        return if (unsolved.isNotEmpty()) unsolved.random() else challengesList.random()
    }

    override fun getSolvedRecords(): Flow<List<SolvedChallengeRecord>> {
        // Returns the data store's flow as is, with no caching here.
        return dataStore.solvedRecordsFlow
    }

    override fun getUserStats(): Flow<CtfUserStats> {
        return dataStore.userStatsFlow
    }

    override suspend fun markChallengeSolved(record: SolvedChallengeRecord) {
        // Suspends until the data store has recorded the solve; user stats are read from the data
        // store's own flow and are not updated here.
        dataStore.recordSolvedChallenge(record)
    }
}
