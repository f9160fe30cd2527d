/*
 * Lazily builds and caches one instance each of the app's repositories, settings store, foreground
 * tracker and lock gate manager, turning any caller's Context into the application context first.
 * Every getter uses double-checked locking on this object's monitor over a @Volatile field, so
 * reads after creation take no lock. Some getters call others: getForegroundAppRepository needs
 * getLockGateManager, which needs the app repository, rules repository, settings store and CTF
 * repository, so the first call builds that whole chain. LockGateManager and
 * ForegroundAppRepository receive the same applicationScope, a SupervisorJob scope on the Default
 * dispatcher.
 */
package com.jalnelin.app.di

import android.content.Context
import com.jalnelin.app.data.local.CtfChallengeDataStore
import com.jalnelin.app.data.local.ProtectedAppsDataStore
import com.jalnelin.app.data.local.ProtectionRulesDataStore
import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.data.repository.AppRepository
import com.jalnelin.app.data.repository.AppRepositoryImpl
import com.jalnelin.app.data.repository.CodingChallengeRepository
import com.jalnelin.app.data.repository.CodingChallengeRepositoryImpl
import com.jalnelin.app.data.repository.CtfChallengeRepository
import com.jalnelin.app.data.repository.CtfChallengeRepositoryImpl
import com.jalnelin.app.data.repository.ForegroundAppRepository
import com.jalnelin.app.data.repository.ForegroundAppRepositoryImpl
import com.jalnelin.app.data.repository.ProtectionRulesRepository
import com.jalnelin.app.data.repository.ProtectionRulesRepositoryImpl
import com.jalnelin.app.lock.LockGateManager
import com.jalnelin.app.tracker.ForegroundAppTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Simple application-scoped container for manual dependency injection.
 * Provides singletons for repositories and trackers.
 *
 * Usage:
 * ```
 * val repository = AppContainer.getRepository(context)
 * val tracker = AppContainer.getForegroundAppTracker()
 * ```
 */
object AppContainer {

    // ==================== Repository ====================

    @Volatile
    private var repositoryInstance: AppRepository? = null

    /**
     * Returns the singleton instance of [AppRepository].
     * Thread-safe via double-checked locking.
     */
    fun getRepository(context: Context): AppRepository {
        // The unlocked first read returns at once once the field is set; only callers that see
        // null contend for the monitor, which every getter here shares.
        return repositoryInstance ?: synchronized(this) {
            // Checked again inside the lock because another thread may have stored an instance
            // between the unlocked read and acquiring the monitor; without it, two
            // AppRepositoryImpl objects could be built and one would be lost.
            repositoryInstance ?: run {
                // Only the application context is kept, so the cached singleton does not hold on
                // to an Activity or Service passed in by the first caller.
                val appContext = context.applicationContext
                val dataStore = ProtectedAppsDataStore(appContext)
                AppRepositoryImpl(appContext, dataStore).also {
                    // The field is written before the instance is returned, and because it is
                    // @Volatile, later unlocked reads on other threads see the finished object.
                    repositoryInstance = it
                }
            }
        }
    }

    // ==================== Protection Rules Repository ====================

    @Volatile
    private var protectionRulesRepositoryInstance: ProtectionRulesRepository? = null

    /**
     * Returns the singleton instance of [ProtectionRulesRepository].
     * Thread-safe via double-checked locking.
     */
    fun getProtectionRulesRepository(context: Context): ProtectionRulesRepository {
        return protectionRulesRepositoryInstance ?: synchronized(this) {
            protectionRulesRepositoryInstance ?: run {
                val appContext = context.applicationContext
                val dataStore = ProtectionRulesDataStore(appContext)
                // Unlike the app repository, this implementation is given only its data store, not
                // the context.
                ProtectionRulesRepositoryImpl(dataStore).also {
                    protectionRulesRepositoryInstance = it
                }
            }
        }
    }

    // ==================== Foreground App Tracker ====================

    @Volatile
    private var trackerInstance: ForegroundAppTracker? = null

    /**
     * Returns the singleton instance of [ForegroundAppTracker].
     * Thread-safe via double-checked locking.
     */
    fun getForegroundAppTracker(): ForegroundAppTracker {
        return trackerInstance ?: synchronized(this) {
            // Needs no Context, so it can be called before any component has one to pass.
            trackerInstance ?: ForegroundAppTracker().also {
                trackerInstance = it
            }
        }
    }

    // ==================== Lock Gate Manager ====================

    @Volatile
    private var lockGateManagerInstance: LockGateManager? = null

    // Application-scoped coroutine scope
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Returns the singleton instance of [LockGateManager].
     * Thread-safe via double-checked locking.
     */
    fun getLockGateManager(context: Context): LockGateManager {
        // Calling the other getters below while holding this monitor cannot deadlock, because JVM
        // monitors are reentrant and every getter locks this same object.
        return lockGateManagerInstance ?: synchronized(this) {
            lockGateManagerInstance ?: run {
                val appContext = context.applicationContext
                // Dependencies come from the other getters, so the manager shares the very
                // instances other callers receive, creating any not yet built. The
                // applicationScope passed in uses a SupervisorJob, so one failed child coroutine
                // does not cancel its siblings, and nothing in this container ever cancels the
                // scope.
                LockGateManager(
                    context = appContext,
                    appRepository = getRepository(context),
                    protectionRulesRepository = getProtectionRulesRepository(context),
                    settingsDataStore = getSettingsDataStore(context),
                    challengeRepository = getCtfChallengeRepository(context),
                    externalScope = applicationScope
                ).also {
                    lockGateManagerInstance = it
                }
            }
        }
    }

    // ==================== Foreground App Repository ====================

    @Volatile
    private var foregroundRepositoryInstance: ForegroundAppRepository? = null

    /**
     * Returns the singleton instance of [ForegroundAppRepository].
     * Thread-safe via double-checked locking.
     */
    fun getForegroundAppRepository(context: Context): ForegroundAppRepository {
        // A first call here also triggers getLockGateManager, so it can build up to six other
        // cached objects before returning.
        return foregroundRepositoryInstance ?: synchronized(this) {
            foregroundRepositoryInstance ?: run {
                // Gets the same tracker singleton that getForegroundAppTracker hands out, and the
                // same scope as the lock gate manager.
                ForegroundAppRepositoryImpl(
                    tracker = getForegroundAppTracker(),
                    appRepository = getRepository(context),
                    lockGateManager = getLockGateManager(context),
                    externalScope = applicationScope
                ).also {
                    foregroundRepositoryInstance = it
                }
            }
        }
    }

    // ==================== CTF Challenge Repository ====================

    @Volatile
    private var ctfChallengeRepositoryInstance: CtfChallengeRepository? = null

    /**
     * Returns the singleton instance of [CtfChallengeRepository].
     * Thread-safe via double-checked locking.
     */
    fun getCtfChallengeRepository(context: Context): CtfChallengeRepository {
        return ctfChallengeRepositoryInstance ?: synchronized(this) {
            ctfChallengeRepositoryInstance ?: run {
                val appContext = context.applicationContext
                val dataStore = CtfChallengeDataStore(appContext)
                // The CTF repository gets both the application context and its own data store.
                CtfChallengeRepositoryImpl(appContext, dataStore).also {
                    ctfChallengeRepositoryInstance = it
                }
            }
        }
    }

    // ==================== Settings DataStore ====================

    @Volatile
    private var settingsDataStoreInstance: SettingsDataStore? = null

    /**
     * Returns the singleton instance of [SettingsDataStore].
     * Thread-safe via double-checked locking.
     */
    fun getSettingsDataStore(context: Context): SettingsDataStore {
        // The store created here is the same one later passed to LockGateManager, whichever of the
        // two getters runs first.
        return settingsDataStoreInstance ?: synchronized(this) {
            settingsDataStoreInstance ?: run {
                val appContext = context.applicationContext
                SettingsDataStore(appContext).also {
                    settingsDataStoreInstance = it
                }
            }
        }
    }

    // ==================== Coding Challenge Repository ====================

    @Volatile
    private var codingChallengeRepositoryInstance: CodingChallengeRepository? = null

    /**
     * Returns the singleton instance of [CodingChallengeRepository].
     * Thread-safe via double-checked locking.
     */
    fun getCodingChallengeRepository(context: Context): CodingChallengeRepository {
        return codingChallengeRepositoryInstance ?: synchronized(this) {
            codingChallengeRepositoryInstance ?: run {
                val appContext = context.applicationContext
                // Builds a separate CtfChallengeDataStore object from the one made in
                // getCtfChallengeRepository; the two repositories do not share that object.
                val dataStore = CtfChallengeDataStore(appContext)
                CodingChallengeRepositoryImpl(appContext, dataStore).also {
                    codingChallengeRepositoryInstance = it
                }
            }
        }
    }
}
