/*
 * An accessibility service that watches for window changes and asks the lock gate manager whether
 * each newly shown app should be gated. If an app is not gated, its change is passed to the
 * foreground app tracker. When the service connects, it gets each shared object from the
 * container, narrows its event filter to window-state changes and starts two collectors for timer
 * events from the gate manager. A timer warning shows a toast, and an expiry shows a toast and
 * sends the user to the Home screen. The companion holds a running flag, set on connect and
 * cleared on destroy, and a static check of whether the service is enabled in secure settings.
 */
package com.jalnelin.app.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.lock.LockGateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "CTFAccessibilityService"

class CTFAccessibilityService : AccessibilityService() {

    companion object {
        /**
         * Volatile so callers on other threads see the latest value, while the private setter
         * leaves writes to this class.
         */
        @Volatile var isServiceRunning = false
            private set

        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            // An enabled entry has the form package/fully.qualified.ClassName, so this builds the
            // string this service would appear as.
            val expected = context.packageName +
                    "/${CTFAccessibilityService::class.java.name}"
            // A null setting means no accessibility service is enabled, so the method returns
            // false.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // The setting is a colon-separated list, and each entry is compared without regard to
            // case.
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(enabled)
            while (splitter.hasNext()) {
                if (splitter.next().equals(expected, ignoreCase = true)) return true
            }
            return false
        }
    }

    /**
     * Coroutines launched here, including per-event handling and both timer collectors, run on the
     * main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main)
    private val mainHandler  = Handler(Looper.getMainLooper())
    private var timerWarningJob: Job? = null
    private var timerExpiredJob: Job? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        isServiceRunning = true
        Log.i(TAG, "CTFAccessibilityService connected.")

        // Ensure container is initialized
        AppContainer.getRepository(applicationContext)
        AppContainer.getProtectionRulesRepository(applicationContext)
        AppContainer.getForegroundAppTracker()
        AppContainer.getLockGateManager(applicationContext)
        AppContainer.getCtfChallengeRepository(applicationContext)

        // Setting serviceInfo at runtime limits delivered events to window-state changes, and the
        // 100 ms timeout spaces out bursts of events of the same type.
        val info = AccessibilityServiceInfo().apply {
            eventTypes        = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            feedbackType      = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 100
            flags             = AccessibilityServiceInfo.DEFAULT
        }
        serviceInfo = info

        subscribeToTimerEvents()
    }

    private fun subscribeToTimerEvents() {
        val manager = AppContainer.getLockGateManager(applicationContext)

        // Handle 10-second warning
        timerWarningJob = serviceScope.launch {
            manager.timerWarningFlow.collect { packageName ->
                Log.i(TAG, "Timer warning received for $packageName")
                // Posting to the main looper queues the toast as a separate message instead of
                // showing it inside the collect call.
                mainHandler.post {
                    Toast.makeText(
                        applicationContext,
                        "⏰ CTF Lock: Access expires in 10 seconds!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Handle expiration (Forced Home)
        timerExpiredJob = serviceScope.launch {
            manager.timerExpiredFlow.collect { packageName ->
                Log.i(TAG, "Timer expired for $packageName — forcing Home")
                mainHandler.post {
                    Toast.makeText(
                        applicationContext,
                        "🔒 CTF Lock: Time's up! Solve a new challenge to unlock.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // The Home action moves the expired app to the background, so the user has to go
                // through the gate again.
                performGlobalAction(GLOBAL_ACTION_HOME)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        // Events that carry no package name are dropped, because the gate and the tracker are both
        // keyed by package.
        val rawPackage = event.packageName?.toString()?.trim() ?: return
        val componentName = event.className

        val manager = AppContainer.getLockGateManager(applicationContext)

        serviceScope.launch {
            // Never gate this app itself
            if (rawPackage != packageName) {
                val shouldIntercept = manager.shouldLockPackage(rawPackage)
                if (shouldIntercept) {
                    manager.evaluateAndTriggerGate(rawPackage)
                    // A gated package is not recorded by the tracker, so only packages that pass
                    // the gate reach onPackageTransition.
                    return@launch // Skip tracking if we are kicking them out
                }
            }

            val tracker = AppContainer.getForegroundAppTracker()
            tracker.onPackageTransition(rawPackage, componentName)
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "CTFAccessibilityService interrupted.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling both jobs stops the timer collectors. Other launched coroutines in
        // serviceScope are not cancelled here.
        timerWarningJob?.cancel()
        timerExpiredJob?.cancel()
        isServiceRunning = false
        Log.i(TAG, "CTFAccessibilityService destroyed.")
    }
}
