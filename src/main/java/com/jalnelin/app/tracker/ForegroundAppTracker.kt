package com.jalnelin.app.tracker

import android.util.Log
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

private const val TAG = "ForegroundAppTracker"

/**
 * Hands each foreground package that the accessibility service reports on to its collectors.
 * The last package is replayed, so a collector that starts later still learns the current app.
 */
class ForegroundAppTracker {

    private val _foregroundPackageEvents = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val foregroundPackageEvents: SharedFlow<String> = _foregroundPackageEvents.asSharedFlow()

    fun onPackageTransition(packageName: String, className: CharSequence?) {
        Log.d(TAG, "Foreground transition -> $packageName ($className)")
        _foregroundPackageEvents.tryEmit(packageName)
    }
}
