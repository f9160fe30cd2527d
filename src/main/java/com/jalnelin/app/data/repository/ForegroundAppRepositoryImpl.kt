/*
 * Tracks which package is in the foreground and whether it is protected, and publishes the result
 * as a StateFlow. Two coroutines started in externalScope at construction feed it. One evaluates
 * each package the tracker emits. The other re-checks the current package's flag whenever the
 * protected set changes. Evaluation replaces the state with a timestamped snapshot and forwards
 * protected packages to the lock gate manager when one was supplied.
 */
package com.jalnelin.app.data.repository

import android.util.Log
import com.jalnelin.app.domain.model.ForegroundProtectionState
import com.jalnelin.app.lock.LockGateManager
import com.jalnelin.app.tracker.ForegroundAppTracker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

private const val TAG = "ForegroundAppRepoImpl"

/**
 * Implementation of [ForegroundAppRepository].
 */
class ForegroundAppRepositoryImpl(
    private val tracker: ForegroundAppTracker,
    private val appRepository: AppRepository,
    private val lockGateManager: LockGateManager? = null,
    private val externalScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ForegroundAppRepository {

    private val _foregroundProtectionState = MutableStateFlow(
        ForegroundProtectionState()
    )

    override val foregroundProtectionState: StateFlow<ForegroundProtectionState> =
        _foregroundProtectionState.asStateFlow()

    init {
        // Subscribe to event-based foreground package evaluation
        externalScope.launch(defaultDispatcher) {
            // collectLatest cancels an evaluation still waiting on its lookup when a newer package
            // arrives, so a stale result from this collector never overwrites a newer one.
            tracker.foregroundPackageEvents.collectLatest { packageName ->
                evaluateForegroundPackage(packageName)
            }
        }

        // If protected package list itself changes, immediately re-evaluate current foreground app
        externalScope.launch(defaultDispatcher) {
            appRepository.protectedPackages.collectLatest { protectedSet ->
                val current = _foregroundProtectionState.value
                val currentPkg = current.packageName
                // Evaluation never publishes a blank package, so a blank name here means there is
                // nothing to re-check.
                if (currentPkg.isNotBlank()) {
                    val isProtected = protectedSet.contains(currentPkg)
                    // Writing only on a flag change avoids emitting a new state for set updates
                    // that don't affect the current app. compareAndSet drops the write when an
                    // evaluation has published a newer package meanwhile.
                    if (current.isProtected != isProtected) {
                        // No timestamp is passed, so this state carries the model's default rather
                        // than the time of evaluation.
                        _foregroundProtectionState.compareAndSet(current, ForegroundProtectionState(
                            packageName = currentPkg,
                            isProtected = isProtected
                        ))
                    }
                }
            }
        }
    }

    /**
     * Runs in the caller's coroutine, so unlike tracker events a later observation does not cancel
     * it.
     */
    override suspend fun onForegroundPackageObserved(packageName: String) {
        evaluateForegroundPackage(packageName)
    }

    private suspend fun evaluateForegroundPackage(packageName: String) {
        if (packageName.isBlank()) return

        val isProtected = withContext(defaultDispatcher) {
            appRepository.isAppProtected(packageName)
        }

        val newState = ForegroundProtectionState(
            packageName = packageName,
            isProtected = isProtected,
            timestamp = System.currentTimeMillis()
        )

        // Each evaluation gets a fresh timestamp, so collectors see a new state even when package
        // and flag are unchanged.
        _foregroundProtectionState.value = newState
        Log.d(TAG, "Foreground app evaluated -> Package: $packageName | Protected: $isProtected")

        // Unprotected packages only update the state, and with a null manager nothing is
        // forwarded.
        if (isProtected && lockGateManager != null) {
            lockGateManager.onForegroundPackageObserved(packageName)
        }
    }
}
