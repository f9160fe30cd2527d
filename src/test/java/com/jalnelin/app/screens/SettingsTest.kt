/*
 * Moves the unlock duration slider and the challenge mode choices in Settings and checks that each
 * value reaches SettingsDataStore. The slider is set through its SetProgress action to 10, which
 * stores 10 minutes and updates the label. Each choice is scrolled into view first. Order matters:
 * Java DSA is picked after Coding challenge, then CTF room switches the mode back.
 */
package com.jalnelin.app.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import org.junit.Test

class SettingsTest : ScreenTest() {
    private fun choose(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun changesUnlockDurationAndChallengeMode() {
        launch()
        openTab("Settings")
        compose.onNodeWithTag("unlock_duration_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        assertStored(10, settings.unlockDurationMinutesFlow)
        await("Unlock duration: 10 min")

        choose("Coding challenge")
        assertStored(ChallengeMode.CODING, settings.challengeModeFlow)
        choose("Java DSA")
        assertStored(CodingChallengeType.JAVA, settings.codingChallengeTypeFlow)
        choose("CTF room")
        assertStored(ChallengeMode.CTF, settings.challengeModeFlow)
    }
}
