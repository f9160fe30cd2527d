/*
 * Contract exposing foreground protection state as a StateFlow, plus a suspend callback for each
 * observed foreground package.
 */
package com.jalnelin.app.data.repository

import com.jalnelin.app.domain.model.ForegroundProtectionState

import kotlinx.coroutines.flow.StateFlow

interface ForegroundAppRepository {
    val foregroundProtectionState: StateFlow<ForegroundProtectionState>

    suspend fun onForegroundPackageObserved(packageName: String)
}
