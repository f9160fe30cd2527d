package com.jalnelin.app.lock

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.data.repository.AppRepository
import com.jalnelin.app.data.repository.CtfChallengeRepository
import com.jalnelin.app.data.repository.ProtectionRulesRepository
import com.jalnelin.app.domain.model.LockGateRequest
import com.jalnelin.app.domain.model.ctf.TemporaryUnlock
import com.jalnelin.app.presentation.lock.LockGateActivity

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "LockGateManager"

/**
 * The value is in milliseconds, hence 10_000 for ten seconds.
 */
private const val TIMER_WARNING_BEFORE_MS = 10_000L // 10 секунд предупреждение до конца

/**
 * Decides when a target package must be intercepted/blocked based on:
 *  1. Active schedules (ProtectionRulesRepository)
 *  2. Locked applications list (AppRepository)
 *  3. Active temporary unlocks (via CTF challenge resolution)
 */
class LockGateManager(
    private val context: Context,
    private val appRepository: AppRepository,
    private val protectionRulesRepository: ProtectionRulesRepository? = null,
    private val settingsDataStore: SettingsDataStore? = null,
    private val challengeRepository: CtfChallengeRepository? = null,
    private val externalScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val myPackageName: String = "com.jalnelin.app"
) {
    /**
     * Prevent rapid duplicate gate launching.
     */
    private val mutex = Mutex()

    /**
     * currentGatedPackage holds the package currently shown inside our LockGateActivity.
     */
    @Volatile
    var currentGatedPackage: String? = null
        private set

    /**
     * isGateVisible is true if LockGateActivity is launched and resumed.
     */
    @Volatile
    var isGateVisible: Boolean = false
        private set

    private val _gateRequests = MutableSharedFlow<LockGateRequest>(
        replay = 1, // Replay last request
        extraBufferCapacity = 16
    )
    val gateRequests: SharedFlow<LockGateRequest> = _gateRequests.asSharedFlow()

    // ----------------------------------------------------------------------------------------
    // Temporary Unlock Registry & Timer Support
    // ----------------------------------------------------------------------------------------
    private val _timerWarningFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val timerWarningFlow: SharedFlow<String> = _timerWarningFlow.asSharedFlow()

    /**
     * There is no replay, so expiries emitted while nobody collects are lost.
     */
    private val _timerExpiredFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val timerExpiredFlow: SharedFlow<String> = _timerExpiredFlow.asSharedFlow()

    private val temporaryUnlocks = ConcurrentHashMap<String, TemporaryUnlock>()
    private val timerJobs = ConcurrentHashMap<String, Job>()

    /**
     * Returns true if an unlock token is currently held for the given package
     * and has not expired or been revoked.
     *
     * Uses `SystemClock.elapsedRealtime()` to stay monotonic and immune to
     * wall-clock changes.
     */
    fun hasActiveUnlock(packageName: String, currentElapsedMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val unlock = temporaryUnlocks[packageName] ?: return false
        // An expired token is dropped here lazily, but its timer entry in timerJobs is left as it
        // is.
        if (unlock.isExpired(currentElapsedMs)) {
            Log.d(TAG, "Temporary unlock for $packageName has expired.")
            temporaryUnlocks.remove(packageName)
            return false
        }
        return true
    }

    /**
     * Returns the configured duration in milliseconds from SettingsDataStore.
     */
    fun getConfiguredDurationMs(): Long {
        val minutes = settingsDataStore?.getUnlockDurationMinutesSync() ?: SettingsDataStore.DEFAULT_UNLOCK_DURATION_MINUTES
        // Multiplying by 60L widens to Long before the product grows; 15 minutes gives 900000 ms.
        return (minutes * 60L * 1000L)
    }

    /**
     * Returns the configured duration in minutes from SettingsDataStore.
     */
    fun getConfiguredDurationMinutes(): Int {
        return settingsDataStore?.getUnlockDurationMinutesSync() ?: SettingsDataStore.DEFAULT_UNLOCK_DURATION_MINUTES
    }

    /**
     * Grant a temporary token keyed by package after solving a challenge.
     * Restarts the timer monitoring job. At T-10s, emits warning, then cleans up
     * and automatically locks the app at T-0s.
     */
    fun grantTemporaryUnlock(
        packageName: String,
        challengeId: String,
        durationMs: Long = getConfiguredDurationMs(),
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ) {
        Log.i(TAG, "Granting temporary unlock for $packageName ($durationMs ms) via challenge $challengeId")
        val unlock = TemporaryUnlock(
            packageName = packageName,
            unlockedAtElapsedMs = nowElapsedMs,
            durationMs = durationMs,
            challengeId = challengeId
        )
        // Replaces any existing token, so a second grant restarts the duration from nowElapsedMs.
        temporaryUnlocks[packageName] = unlock
        // Clear gate visible state
        isGateVisible = false
        currentGatedPackage = null

        // Cancel existing timer job if any
        timerJobs[packageName]?.cancel()

        // Launch coroutine to issue warning and expiry
        val timerJob = externalScope.launch(Dispatchers.Default) {
            // Check warning threshold (10 seconds before expiry)
            val warningDelay = durationMs - TIMER_WARNING_BEFORE_MS
            // With the 15-minute default (900000 ms) the warning fires after 890000 ms and expiry
            // 10000 ms later. An unlock of 10 seconds or less gets no warning and expires after
            // its full duration.
            if (warningDelay > 0) {
                delay(warningDelay)
                // If the unlock was revoked or cleared during the wait, the warning is skipped.
                // The job still reaches the expiry check below, which then does nothing.
                if (temporaryUnlocks.containsKey(packageName)) {
                    Log.i(TAG, "Timer warning: $packageName expires in 10s")
                    _timerWarningFlow.tryEmit(packageName)
                    delay(TIMER_WARNING_BEFORE_MS)
                }
            } else {
                delay(durationMs)
            }
            
            // Auto Expiry
            if (temporaryUnlocks.containsKey(packageName)) {
                Log.i(TAG, "Timer expired for $packageName. Revoking unlock and forcing home.")
                temporaryUnlocks.remove(packageName)
                timerJobs.remove(packageName)
                // Only timer expiry clears the active challenge; revoke and clearAll do not.
                challengeRepository?.clearActiveChallengeForPackage(packageName)
                _timerExpiredFlow.tryEmit(packageName)
            }
        }
        // The new job replaces any earlier entry for the package, so only the newest timer is
        // kept.
        timerJobs[packageName] = timerJob
    }

    /**
     * Removes any token and pending expiry timers for the given package immediately.
     */
    fun revokeTemporaryUnlock(packageName: String) {
        // The token is removed first, so a timer waking during revoke finds no token and emits
        // nothing.
        temporaryUnlocks.remove(packageName)
        timerJobs[packageName]?.cancel()
        timerJobs.remove(packageName)
    }

    /**
     * Clears all active unlocks and cancels all managed expiry timer jobs.
     */
    fun clearAllUnlocks() {
        temporaryUnlocks.clear()
        timerJobs.values.forEach { it.cancel() }
        timerJobs.clear()
    }

    /**
     * Checks the observed package and, unless it is blank, this app, or temporarily unlocked,
     * launches a background evaluation that may show the gate.
     *
     * @param packageName Observed package.
     * @return True if an evaluation was launched.
     */
    fun onForegroundPackageObserved(packageName: String): Boolean {
        if (packageName.isBlank() || packageName == myPackageName) {
            return false
        }

        // This is only a fast path, since evaluateAndTriggerGate checks the token again.
        if (hasActiveUnlock(packageName)) {
            Log.d(TAG, "Package $packageName has an active temporary unlock. Allowing access.")
            return false
        }

        // Launch evaluation in background to fetch schedule rules
        externalScope.launch(dispatcher) {
            evaluateAndTriggerGate(packageName)
        }
        return true // indicate check launched
    }

    /**
     * Evaluates whether a package should be blocked under current conditions.
     */
    suspend fun shouldLockPackage(
        packageName: String,
        nowElapsedMs: Long = SystemClock.elapsedRealtime(),
        currentDateTime: LocalDateTime? = null
    ): Boolean {
        if (packageName.isBlank() || packageName == myPackageName) {
            return false
        }

        // 1. Check active temporary unlocks
        if (hasActiveUnlock(packageName, nowElapsedMs)) {
            return false
        }

        // 2. Check if gate is already showing
        if (isGateVisible) {
            return false // Already showing gate
        }

        // 3. Check if application is in the user's Locked Apps
        val isProtected = appRepository.isAppProtected(packageName)
        if (!isProtected) {
            return false // Unlisted apps are completely accessible
        }

        // 4. Check active protection schedules
        val rulesRepo = protectionRulesRepository ?: return true
        // Schedules use wall-clock time, while unlock tokens use elapsed time, so a clock change
        // affects only schedules.
        val effectiveTime = currentDateTime ?: LocalDateTime.now(ZoneId.systemDefault())
        
        return rulesRepo.isProtectionActive(packageName, effectiveTime)
    }

    /**
     * Examines a package, and launches the LockGateActivity if requirements are met.
     * Synchronized via Mutex to avoid duplicated gate launches on rapid OS callbacks.
     */
    suspend fun evaluateAndTriggerGate(
        packageName: String,
        nowElapsedMs: Long = SystemClock.elapsedRealtime(),
        currentDateTime: LocalDateTime? = null
    ): Boolean {
        if (packageName.isBlank() || packageName == myPackageName) {
            return false
        }

        // Verify unlock tokens
        if (hasActiveUnlock(packageName, nowElapsedMs)) {
            Log.d(TAG, "Package $packageName is unlocked via active temporary token.")
            return false
        }

        // The visible check and the flag set both happen under the mutex, so rapid events for
        // several packages launch at most one gate. The unlock check above runs outside the lock.
        return mutex.withLock {
            // Protect synchronized execution
            if (isGateVisible) {
                Log.d(TAG, "Gate is already visible on screen. Ignoring event for: $packageName")
                return@withLock false
            }

            // Verify lock status and active rules
            val isProtected = appRepository.isAppProtected(packageName)
            if (!isProtected) {
                return@withLock false
            }

            val effectiveTime = currentDateTime ?: LocalDateTime.now(ZoneId.systemDefault())
            // With no rules repository, every protected app is gated at all times.
            protectionRulesRepository?.let { rulesRepo ->
                val isRuleActive = rulesRepo.isProtectionActive(packageName, effectiveTime)
                if (!isRuleActive) {
                    Log.d(TAG, "Package $packageName has schedule rules but is NOT active at $effectiveTime. Allowing.")
                    return@withLock false
                }
            }

            // Trigger Gate launch
            Log.i(TAG, "Protected package detected under active schedule without unlock: $packageName. Launching LockGateActivity.")
            // The flag is set before the activity starts and is reset by launchGateActivity if
            // startActivity throws.
            isGateVisible = true
            currentGatedPackage = packageName

            // Emit gate request
            val request = LockGateRequest(packageName = packageName)
            // tryEmit never suspends while the mutex is held. With replay = 1, a new collector
            // also receives the last request, even if that request was already handled.
            _gateRequests.tryEmit(request)

            launchGateActivity(packageName)
            return@withLock true
        }
    }

    /**
     * Handle gate resume signals.
     */
    fun onGateResumed(packageName: String) {
        // This restores both fields, since a grant or a failed launch may have cleared them while
        // the gate stayed on screen.
        isGateVisible = true
        currentGatedPackage = packageName
    }

    /**
     * Handle gate dismiss / backing out.
     */
    fun onGateDismissed(packageName: String) {
        // A dismiss for a package other than the current one is ignored, so a late callback cannot
        // clear the state of a newer gate.
        if (currentGatedPackage == packageName) {
            isGateVisible = false
            currentGatedPackage = null
        }
    }

    /**
     * Private executor that constructs and launches LockGateActivity.
     */
    private fun launchGateActivity(packageName: String) {
        try {
            val gateIntent = Intent(context, LockGateActivity::class.java).apply {
                putExtra("extra_target_package_name", packageName)
                // NEW_TASK is required to start an activity from a non-Activity context.
                // NO_HISTORY keeps the gate out of the back stack once the user leaves it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            }
            context.startActivity(gateIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch LockGateActivity for $packageName", e)
            // If launch fails, reset gate state
            isGateVisible = false
            currentGatedPackage = null
        }
    }
}
