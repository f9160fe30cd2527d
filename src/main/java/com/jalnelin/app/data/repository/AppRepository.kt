package com.jalnelin.app.data.repository

import com.jalnelin.app.domain.model.InstalledApp
import kotlinx.coroutines.flow.Flow

/**
 * Repository responsible for discovering installed user-facing apps and
 * managing which of them are marked as "protected" by CTF Lock.
 */
interface AppRepository {
    /**
     * Emits the list of installed launchable apps (excluding CTF Lock itself),
     * merged with each app's current protection state. Sorted by display name.
     */
    val installedLaunchableApps: Flow<List<InstalledApp>>

    /** Emits the stored set of protected package names. */
    val protectedPackages: Flow<Set<String>>

    /** Returns true if [packageName] is currently marked as protected. */
    suspend fun isAppProtected(packageName: String): Boolean

    /** Sets the protection state of [packageName] to [isProtected]. */
    suspend fun setAppProtected(packageName: String, isProtected: Boolean)

    /** Toggles the protection state for [packageName]. */
    suspend fun toggleAppProtected(packageName: String)

    /**
     * Re-scans PackageManager for launchable apps. Refreshing happens off the
     * main thread.
     */
    suspend fun refreshApps()
}
