/*
 * Lists the apps that appear in the launcher and keeps track of which ones are marked protected. A
 * scan of the package manager runs on the IO dispatcher and caches one entry per package, sorted
 * case-insensitively by label and then by package name, in a state flow. The installed-apps flow
 * joins that cache with the DataStore's set of protected package names each time either one
 * changes. Protection changes are written straight to the DataStore, but this app's own package is
 * refused with a warning. The installed-apps flow emits an empty list until refreshApps or
 * ensureAppsDiscovered finishes a scan, so callers must start one.
 */
package com.jalnelin.app.data.repository

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import com.jalnelin.app.data.local.ProtectedAppsDataStore
import com.jalnelin.app.domain.model.InstalledApp
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import java.util.Locale

private const val TAG = "AppRepositoryImpl"

/**
 * DataStore-backed implementation of [AppRepository].
 *
 * App discovery happens via [PackageManager.queryIntentActivities] with the
 * `ACTION_MAIN` + `CATEGORY_LAUNCHER` filter, which finds apps that appear in
 * the launcher's app drawer.
 */
class AppRepositoryImpl(
    private val context: Context,
    private val dataStore: ProtectedAppsDataStore = ProtectedAppsDataStore(context),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AppRepository {

    private val packageManager: PackageManager = context.packageManager
    private val myPackageName: String = context.packageName

    // Holds the most recently scanned raw list of installed apps. Filled by
    // `refreshApps()`.
    private val rawAppsFlow = MutableStateFlow<List<RawInstalledApp>>(emptyList())
    /**
     * Set to true only after a scan that does not throw. ensureAppsDiscovered uses it, along with
     * an empty-list check, to decide whether to scan again.
     */
    private var isInitialDiscoveryComplete = false

    /**
     * Each access builds a new combined flow, which emits again whenever the scanned list or the
     * protected set changes. For example, with the set {"com.a"} and scanned packages com.a and
     * com.b, the flow marks com.a protected and com.b unprotected.
     */
    override val installedLaunchableApps: Flow<List<InstalledApp>>
        get() = combine(rawAppsFlow, dataStore.protectedPackagesFlow) { rawApps, protectedPackages ->
            rawApps.map { raw ->
                InstalledApp(
                    packageName = raw.packageName,
                    appName = raw.appName,
                    isProtected = raw.packageName in protectedPackages,
                    isSystemApp = raw.isSystemApp,
                    versionName = raw.versionName,
                    icon = raw.icon,
                )
            }
        }

    override val protectedPackages: Flow<Set<String>>
        get() = dataStore.protectedPackagesFlow

    /**
     * Reads a one-time snapshot from the data store instead of collecting the flow.
     */
    override suspend fun isAppProtected(packageName: String): Boolean =
        dataStore.getProtectedPackages().contains(packageName)

    override suspend fun setAppProtected(packageName: String, isProtected: Boolean) {
        // Returning early means this app's own package is never written as protected through this
        // method.
        if (packageName == myPackageName) {
            Log.w(TAG, "Prevented attempt to protect CTF Lock itself ($myPackageName)")
            return
        }
        dataStore.setPackageProtected(packageName, isProtected)
    }

    /**
     * Uses the same self-package guard as setAppProtected, so a toggle can never add this app to
     * the stored set.
     */
    override suspend fun toggleAppProtected(packageName: String) {
        if (packageName == myPackageName) {
            Log.w(TAG, "Prevented attempt to toggle CTF Lock itself ($myPackageName)")
            return
        }
        dataStore.togglePackageProtected(packageName)
    }

    override suspend fun refreshApps() {
        withContext(ioDispatcher) {
            // If discovery fails, the cached list and the completion flag keep their earlier
            // values. The exception is logged and then rethrown to the caller.
            try {
                val discovered = discoverLaunchableApps()
                rawAppsFlow.value = discovered
                isInitialDiscoveryComplete = true
                Log.d(TAG, "Successfully discovered ${discovered.size} launchable applications.")
            } catch (e: Exception) {
                Log.e(TAG, "Error discovering launchable applications", e)
                throw e
            }
        }
    }

    /**
     * Ensures an initial scan has been run. Safe to call repeatedly.
     */
    suspend fun ensureAppsDiscovered() {
        // A scan also runs when the last successful scan found nothing, so on a device with no
        // other launchable apps every call scans again.
        if (!isInitialDiscoveryComplete || rawAppsFlow.value.isEmpty()) {
            refreshApps()
        }
    }

    /**
     * Queries PackageManager for app components that declare the
     * ACTION_MAIN + CATEGORY_LAUNCHER intent filter and constructs a raw
     * app entry for each package, deduplicating by package name and
     * filtering out CTF Lock itself.
     */
    private fun discoverLaunchableApps(): List<RawInstalledApp> {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // Both branches pass zero flags. API 33 and later needs the ResolveInfoFlags overload,
        // while older releases only have the int overload.
        val resolveInfos: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0L),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, 0)
        }

        // Grouping by package merges an app with several launcher activities into one entry, and
        // the first resolve info in each group supplies the label and icon. For example, two
        // launcher activities in com.x produce a single com.x entry.
        return resolveInfos
            .filter { it.activityInfo != null }
            .filter { it.activityInfo.packageName != myPackageName }
            .groupBy { it.activityInfo.packageName }
            .map { (packageName, infos) ->
                val primaryInfo = infos.first()

                // Resolve app display name & icon off the main thread; safe
                // here because refreshApps() runs on ioDispatcher.
                val appName = try {
                    // A label that is blank after trimming, such as "  ", falls back to the
                    // package name, and so does a label that fails to load.
                    primaryInfo.loadLabel(packageManager).toString().trim().ifBlank { packageName }
                } catch (e: Exception) {
                    packageName
                }

                // Fall back to the application icon if the activity icon fails to load
                val icon: Drawable? = try {
                    // The icon is tried in order: activity icon, then application icon, then null
                    // if both fail.
                    primaryInfo.loadIcon(packageManager)
                } catch (e: Exception) {
                    try {
                        primaryInfo.activityInfo.applicationInfo?.loadIcon(packageManager)
                    } catch (e: Exception) {
                        null
                    }
                }

                // Any failure while reading the application flags treats the app as a non-system
                // app.
                val isSystem = try {
                    val appInfo = primaryInfo.activityInfo.applicationInfo
                    (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                } catch (e: Exception) {
                    false
                }

                // The version name can be null when the package info has none. A failed lookup,
                // such as the package no longer being found, also gives null instead of stopping
                // the scan.
                val versionName = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L)).versionName
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(packageName, 0).versionName
                    }
                } catch (e: Exception) {
                    null
                }

                RawInstalledApp(
                    packageName = packageName,
                    appName = appName,
                    isSystemApp = isSystem,
                    versionName = versionName,
                    icon = icon,
                )
            }
            .sortedWith(
                compareBy<RawInstalledApp> { it.appName.lowercase(Locale.ROOT) }
                    .thenBy { it.packageName.lowercase(Locale.ROOT) },
            )
    }
}

/**
 * Internal scan result, merged with the stored protection state into
 * [InstalledApp].
 */
private data class RawInstalledApp(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean,
    val versionName: String?,
    val icon: Drawable?,
)
