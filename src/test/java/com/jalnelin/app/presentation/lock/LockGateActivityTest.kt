/*
 * Drives LockGateActivity under Robolectric for one gated package and checks both challenge kinds
 * end to end. Each test first shapes stored state through AppContainer's repositories so the gate
 * picks a known room or coding challenge. It then launches the activity with the target package
 * extra, presses Start, and works the controls by text and test tag. Results are read back from
 * the same singletons: LockGateManager's unlock and visibility state, the CTF repository's solved
 * records, and the clipboard. The clean rule has the lower order, so it runs outside the compose
 * rule.
 */
package com.jalnelin.app.presentation.lock

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.CleanAppRule
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.ctf.CtfValidator
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val PKG = "com.example.maps"

@RunWith(RobolectricTestRunner::class)
class LockGateActivityTest {
    @get:Rule(order = 0)
    val clean = CleanAppRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every access goes through AppContainer at call time instead of fixing one
     * instance when the test object is built.
     */
    private val ctf get() = AppContainer.getCtfChallengeRepository(app)

    /**
     * Every launch presses Start at once, so each test begins past the gate's Start step.
     */
    private fun launch(): ActivityScenario<LockGateActivity> = ActivityScenario.launch<LockGateActivity>(
        Intent(app, LockGateActivity::class.java).putExtra("extra_target_package_name", PKG)
    ).also { tap("Start") }

    /** Marks every other bundled room solved, so the gate picks the room [id]. */
    private fun onlyUnsolved(id: String) = runBlocking {
        ctf.getAllChallenges().filter { it.id != id }.forEach { ctf.markChallengeSolved(SolvedChallengeRecord(it.id, true, 0, 1, 0)) }
    }

    /** Scrolls to the control first: the gate's page is taller than Robolectric's screen. */
    private fun tap(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun type(tag: String, text: String) {
        // Clearing first lets submitFlag reuse the same field; without it each new flag would be
        // appended to the one before.
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun submitFlag(flag: String) {
        type("flag_input", flag)
        tap("Submit")
    }

    @Test
    fun decodedFlagSolvesRoomAfterFormatAndWrongFlagErrors() {
        onlyUnsolved("encoding-base64")
        // Read before launch so the test knows the flag and file the gate will show; this relies
        // on onlyUnsolved leaving this room as the only choice.
        val challenge = ctf.getActiveChallengeForPackage(PKG)
        launch().use { scenario ->
            val message = challenge.environment.files.single().content
            rule.onNodeWithText(message).assertExists()
            rule.onNodeWithTag("tab_DECODER").performClick()
            type("decoder_input", message)
            tap("Base64")
            rule.onNodeWithText(challenge.flag).assertExists()

            // Three submissions in order: a wrong prefix fails the format check, the right prefix
            // with a wrong body fails the match, and the decoded flag solves the room.
            submitFlag("flag{nope}")
            rule.onNodeWithText("Flag must start with '${CtfValidator.FLAG_PREFIX}'").assertExists()
            submitFlag("RJDSF{nope}")
            rule.onNodeWithText("Incorrect flag. Try again!").assertExists()
            submitFlag(challenge.flag)
            rule.onNodeWithText("Challenge solved!").assertExists()
            rule.onNodeWithText("App unlocked for 15 minutes").assertExists()
            assertTrue(AppContainer.getLockGateManager(app).hasActiveUnlock(PKG))
            // All three submissions count as attempts, the format failure included, so the record
            // shows 3; the record may appear after the UI does, hence waitUntil.
            rule.waitUntil { runBlocking { ctf.getSolvedRecords().first() }.any { it.challengeId == challenge.id && it.attemptsCount == 3 } }

            rule.onNodeWithTag("close_gate").performClick()
            // The close_gate control finishes the activity rather than only changing the page.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun terminalCommandShowsOutput() {
        // This room's log holds the flag line, so the grep output below must contain it.
        onlyUnsolved("forensics-auth-log")
        launch().use {
            type("terminal_input", "grep FLAG /var/log/auth.log")
            tap("Run")
            // The terminal echoes the command after its prompt before printing the output.
            rule.onNodeWithText("ctf@room:~$ grep FLAG /var/log/auth.log").assertExists()
            rule.onNodeWithText("RJDSF{gr3p_th3_l0gs}", substring = true).assertExists()
        }
    }

    @Test
    fun backFromUnsolvedGateGoesHome() {
        val manager = AppContainer.getLockGateManager(app)
        val scenario = launch()
        // The manager records the target package as soon as the gate is up.
        assertEquals(PKG, manager.currentGatedPackage)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        // Drains every intent started since launch; nextStartedActivity returns null once none
        // remain, which ends the sequence.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_MAIN && it.hasCategory(Intent.CATEGORY_HOME) })
        // Back from an unsolved gate must never start the gated app itself, only the home screen.
        assertFalse(started.any { it.`package` == PKG })
        scenario.close()
        // Once the gate is gone, the next event for the app may open it again.
        assertFalse(manager.isGateVisible)
    }

    @Test
    fun codingAnswerChecksThenCopiedFlagUnlocks() {
        // Set before launch so the gate uses SQL and shows the same challenge the repository
        // returns here for this package.
        runBlocking { AppContainer.getSettingsDataStore(app).setCodingChallengeType(CodingChallengeType.SQL) }
        val challenge = AppContainer.getCodingChallengeRepository(app).getActiveChallengeForPackage(PKG, CodingChallengeType.SQL)
        launch().use {
            // A SQL challenge may show code or only a schema, so either text proves the right
            // challenge is on screen.
            rule.onNodeWithText(challenge.code ?: challenge.schema!!).assertExists()
            // An empty answer is rejected with a prompt before any output is compared.
            tap("Submit")
            rule.onNodeWithText("Please enter your answer").assertExists()
            type("answer_input", "no idea")
            tap("Submit")
            rule.onNodeWithText("Incorrect output", substring = true).assertExists()
            // Typing the expected output passes the check; the copy button then both puts the flag
            // on the clipboard and grants the unlock.
            type("answer_input", challenge.expectedOutput)
            tap("Submit")
            tap("Copy flag and unlock")
            rule.onNodeWithText("Challenge solved!").assertExists()
            // Both !! assert that the clipboard service exists and holds a clip after the copy.
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(challenge.flag, clip.getItemAt(0).text.toString())
            assertTrue(AppContainer.getLockGateManager(app).hasActiveUnlock(PKG))
        }
    }
}
