/*
 * Base for the screen tests: it exposes AppContainer's settings, apps and rules stores, launches
 * MainActivity, and offers helpers that wait for a UI and stores that update asynchronously. A
 * subclass writes state through these stores, calls launch, moves around with openTab and click,
 * and checks with await, figure and assertStored. The scenario is kept so that close can end it
 * after every test.
 */
package com.jalnelin.app.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.CleanAppRule
import com.jalnelin.app.MainActivity
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.rules.ProtectionRule
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts MainActivity on clean stores that a test may fill first through the app's own classes,
 * on a phone-sized screen so that short lists fit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
abstract class ScreenTest {
    /**
     * Order 0 makes the clean rule the outer one, so it wraps the compose rule and the whole test.
     */
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val settings get() = AppContainer.getSettingsDataStore(context)
    protected val apps get() = AppContainer.getRepository(context)
    protected val rules get() = AppContainer.getProtectionRulesRepository(context)
    /**
     * Null until launch; close checks for it so tests that never launch still pass.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    protected fun launch(onboarded: Boolean = true) {
        // Marking the first launch done skips onboarding, so the activity opens on Home;
        // OnboardingTest passes false to reach the chooser.
        if (onboarded) runBlocking { settings.setFirstLaunchDone() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the first composition finish before a test looks for nodes.
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * The id is fixed per package, e.g. "r-com.example.maps", so tests can match a stored rule by
     * it; start and end are ISO date-time strings.
     */
    protected fun rule(pkg: String, start: String, end: String, enabled: Boolean = true) = ProtectionRule(
        id = "r-$pkg", packageName = pkg, enabled = enabled,
        startDateTime = LocalDateTime.parse(start), endDateTime = LocalDateTime.parse(end)
    )

    protected fun openTab(title: String) =
        compose.onNodeWithContentDescription(title, useUnmergedTree = true).performClick()

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits until the node with [text] appears. */
    protected fun await(text: String): SemanticsNodeInteraction {
        // Fetching all matches never throws on zero or several, so the wait can poll until one
        // exists; onNodeWithText afterwards still fails if several match.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /** Waits for the row [label] to show [value]; a figure arrives after its store emits. */
    protected fun figure(label: String, value: String) {
        // One node must carry both the label and the value; a timeout is swallowed so the
        // assertion below reports the actual text instead of a bare timeout.
        runCatching { compose.waitUntil(5_000) { compose.onAllNodes(hasText(label) and hasText(value)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText(label).assert(hasText(value))
    }

    /** Waits up to 5 s for [flow]'s current value to be [expected], then asserts it. */
    protected fun <T> assertStored(expected: T, flow: Flow<T>) {
        // A view model writes from Dispatchers.Main, so the main looper must run meanwhile.
        runCatching { compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { flow.first() } == expected } }
        // A timed-out wait falls through to here, so a failure shows the expected and the actual
        // stored value.
        assertEquals(expected, runBlocking { flow.first() })
    }
}
