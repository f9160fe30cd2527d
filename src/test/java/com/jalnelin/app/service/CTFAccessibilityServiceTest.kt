/*
 * Runs CTFAccessibilityService under Robolectric and feeds it window-state events by hand to check
 * when it opens LockGateActivity. Setup protects Maps, creates the service, calls its connection
 * hook and lets the main looper settle. Events then pass through the service to the foreground
 * tracker and the lock gate manager on that looper, so every check polls with idleUntil. Started
 * activities, global actions and toasts are read from Robolectric shadows.
 */
package com.jalnelin.app.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.CleanAppRule
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.presentation.lock.LockGateActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val MAPS = "com.example.maps"
private const val NOTES = "com.example.notes"

@RunWith(RobolectricTestRunner::class)
class CTFAccessibilityServiceTest {
    @get:Rule
    val clean = CleanAppRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val tracker get() = AppContainer.getForegroundAppTracker()
    private lateinit var service: CTFAccessibilityService

    @Before
    fun connect() {
        runBlocking { AppContainer.getRepository(app).setAppProtected(MAPS, true) }
        service = Robolectric.setupService(CTFAccessibilityService::class.java)
        // The system calls onServiceConnected once it binds; it is protected, hence reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Runs the looper once so work queued by the connection finishes before a test sends
        // events.
        idleUntil { true }
    }

    /** Runs the main looper (the service's and the manager's dispatcher) until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // A ten-second wall-clock limit; once it passes, check throws "timed out" and fails the
        // test instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short pause between passes keeps the loop from spinning while it waits.
            Thread.sleep(10)
        }
    }

    private fun windowChanged(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg; className = "$pkg.Main" }
    )

    private fun awaitGate(): Intent {
        var gate: Intent? = null
        // nextStartedActivity removes each intent it returns, so the first non-null one is taken
        // and later calls see only newer starts.
        idleUntil { gate = shadowOf(app).nextStartedActivity; gate != null }
        return gate!!
    }

    @Test
    fun windowEventOpensGateOnlyForProtectedApp() {
        windowChanged(NOTES)
        // Waiting for the tracker to record Notes proves the event was handled before asserting
        // that nothing started; otherwise the null check could pass too early.
        idleUntil { tracker.foregroundPackageEvents.replayCache == listOf(NOTES) }
        assertNull(shadowOf(app).nextStartedActivity)

        windowChanged(MAPS)
        val gate = awaitGate()
        assertEquals(LockGateActivity::class.java.name, gate.component?.className)
        assertEquals(MAPS, gate.getStringExtra("extra_target_package_name"))
        // The gate starts from a service, outside any activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(gate.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun expiredUnlockSendsHomeAndGateReturns() {
        val manager = AppContainer.getLockGateManager(app)
        // A one-second unlock lets Maps open with no gate, then expires well inside idleUntil's
        // ten-second limit.
        manager.grantTemporaryUnlock(MAPS, "encoding-base64", durationMs = 1_000)
        windowChanged(MAPS)
        idleUntil { tracker.foregroundPackageEvents.replayCache == listOf(MAPS) }
        assertNull(shadowOf(app).nextStartedActivity)

        // On expiry the service performs the Home action and shows a "Time's up" toast.
        idleUntil { AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(service).globalActionsPerformed }
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("Time's up") == true }
        assertFalse(manager.hasActiveUnlock(MAPS))
        // With the unlock gone, the same event opens the gate again.
        windowChanged(MAPS)
        assertEquals(MAPS, awaitGate().getStringExtra("extra_target_package_name"))
    }
}
