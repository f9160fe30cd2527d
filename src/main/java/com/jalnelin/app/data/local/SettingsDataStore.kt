package com.jalnelin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * Top-level delegate keeps one DataStore instance for this file name.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ctf_lock_settings",
)

/**
 * App settings persisted via Jetpack DataStore (Preferences).
 */
class SettingsDataStore(private val context: Context) {

    companion object {
        /**
         * These key strings are the persisted names; renaming one orphans the value already stored
         * under it.
         */
        private val UNLOCK_DURATION_KEY = intPreferencesKey("unlock_duration_minutes")
        private val NOTIFICATIONS_ENABLED_KEY = booleanPreferencesKey("notifications_enabled")
        private val SOUND_ENABLED_KEY = booleanPreferencesKey("sound_enabled")
        private val VIBRATION_ENABLED_KEY = booleanPreferencesKey("vibration_enabled")
        private val CHALLENGE_MODE_KEY = stringPreferencesKey("challenge_mode")
        private val CODING_CHALLENGE_TYPE_KEY = stringPreferencesKey("coding_challenge_type")
        private val FIRST_LAUNCH_DONE_KEY = booleanPreferencesKey("first_launch_done")

        /**
         * The default of 15 lies inside [5, 20], so a missing value is already a valid duration.
         */
        const val MIN_UNLOCK_DURATION_MINUTES = 5
        const val MAX_UNLOCK_DURATION_MINUTES = 20
        const val DEFAULT_UNLOCK_DURATION_MINUTES = 15
    }

    // ── Flows ─────────────────────────────────────────────────────────────────

    /** Emits the current unlock duration in minutes. Defaults to 15. */
    val unlockDurationMinutesFlow: Flow<Int> = context.settingsDataStore.data
        .map { preferences -> preferences[UNLOCK_DURATION_KEY] ?: DEFAULT_UNLOCK_DURATION_MINUTES }

    /** Whether notifications are enabled. Defaults to true. */
    val notificationsEnabledFlow: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences -> preferences[NOTIFICATIONS_ENABLED_KEY] ?: true }

    /** Whether sounds are enabled. Defaults to true. */
    val soundEnabledFlow: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences -> preferences[SOUND_ENABLED_KEY] ?: true }

    /** Whether vibration is enabled. Defaults to true. */
    val vibrationEnabledFlow: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences -> preferences[VIBRATION_ENABLED_KEY] ?: true }

    /** Current challenge mode. Defaults to CTF, also for unknown stored values. */
    val challengeModeFlow: Flow<ChallengeMode> = context.settingsDataStore.data
        .map { preferences ->
            val modeName = preferences[CHALLENGE_MODE_KEY]
            // An absent key and an unknown stored name both map to CTF, so this flow never fails
            // on bad stored data.
            if (modeName != null) {
                try {
                    ChallengeMode.valueOf(modeName)
                } catch (e: Exception) {
                    ChallengeMode.CTF
                }
            } else {
                ChallengeMode.CTF
            }
        }

    /** Current coding challenge type. Defaults to PYTHON. */
    val codingChallengeTypeFlow: Flow<CodingChallengeType> = context.settingsDataStore.data
        .map { preferences ->
            CodingChallengeType.fromString(preferences[CODING_CHALLENGE_TYPE_KEY] ?: "")
                ?: CodingChallengeType.PYTHON
        }

    /** Emits whether the first launch has been marked as done. Defaults to false. */
    val firstLaunchDoneFlow: Flow<Boolean> = context.settingsDataStore.data
        .map { preferences -> preferences[FIRST_LAUNCH_DONE_KEY] ?: false }

    // ── Getters (synchronous) ─────────────────────────────────────────────────

    /** Returns the current unlock duration synchronously. */
    fun getUnlockDurationMinutesSync(): Int = runBlocking {
        // runBlocking blocks the calling thread until DataStore emits its first snapshot, which
        // may involve a disk read; on the main thread this stalls the UI.
        context.settingsDataStore.data
            .map { it[UNLOCK_DURATION_KEY] ?: DEFAULT_UNLOCK_DURATION_MINUTES }
            .first()
    }

    /** Returns the current challenge mode synchronously. */
    fun getChallengeModeSync(): ChallengeMode = runBlocking {
        val modeName = context.settingsDataStore.data
            .map { it[CHALLENGE_MODE_KEY] ?: ChallengeMode.CTF.name }
            .first()
        // valueOf throws for a stored name that no longer matches a constant, such as after a
        // rename; that case yields CTF instead of failing the caller.
        try {
            ChallengeMode.valueOf(modeName)
        } catch (e: Exception) {
            ChallengeMode.CTF
        }
    }

    /** Returns the current coding challenge type synchronously. */
    fun getCodingChallengeTypeSync(): CodingChallengeType = runBlocking {
        // A missing key is passed as an empty string; any null result from fromString falls back
        // to PYTHON.
        CodingChallengeType.fromString(
            context.settingsDataStore.data
                .map { it[CODING_CHALLENGE_TYPE_KEY] ?: "" }
                .first()
        ) ?: CodingChallengeType.PYTHON
    }

    /** Returns whether the first launch has been marked as done, synchronously. */
    fun isFirstLaunchDoneSync(): Boolean = runBlocking {
        context.settingsDataStore.data
            .map { it[FIRST_LAUNCH_DONE_KEY] ?: false }
            .first()
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    /**
     * Persists the unlock duration. Clamped to [5, 20] minutes automatically.
     *
     * @param minutes Desired duration in minutes.
     */
    suspend fun setUnlockDurationMinutes(minutes: Int) {
        // Out-of-range input is clamped, not rejected: 3 is stored as 5 and 30 as 20.
        val clamped = minutes.coerceIn(MIN_UNLOCK_DURATION_MINUTES, MAX_UNLOCK_DURATION_MINUTES)
        context.settingsDataStore.edit { preferences ->
            preferences[UNLOCK_DURATION_KEY] = clamped
        }
    }

    /** Persists the notifications-enabled toggle. */
    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            preferences[NOTIFICATIONS_ENABLED_KEY] = enabled
        }
    }

    /** Persists the sound-enabled toggle. */
    suspend fun setSoundEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            preferences[SOUND_ENABLED_KEY] = enabled
        }
    }

    /** Persists the vibration-enabled toggle. */
    suspend fun setVibrationEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { preferences ->
            preferences[VIBRATION_ENABLED_KEY] = enabled
        }
    }

    /** Persists the challenge mode. */
    suspend fun setChallengeMode(mode: ChallengeMode) {
        // The enum name is stored as text; renaming a constant makes earlier stored values read
        // back as CTF.
        context.settingsDataStore.edit { preferences ->
            preferences[CHALLENGE_MODE_KEY] = mode.name
        }
    }

    /**
     * Persists the coding challenge type and automatically sets the challenge mode to CODING.
     *
     * @param type The specific coding language challenge type.
     */
    suspend fun setCodingChallengeType(type: CodingChallengeType) {
        // Both keys are written in one edit, so readers never see the new type without the CODING
        // mode.
        context.settingsDataStore.edit { preferences ->
            preferences[CODING_CHALLENGE_TYPE_KEY] = type.name
            // Auto-set challenge mode to CODING when a specific type is selected
            preferences[CHALLENGE_MODE_KEY] = "CODING"
        }
    }

    /** Marks the first launch as done. */
    suspend fun setFirstLaunchDone() {
        // This flag is one-way; no setter here writes false back.
        context.settingsDataStore.edit { preferences ->
            preferences[FIRST_LAUNCH_DONE_KEY] = true
        }
    }
}
