/*
 * Runs first launch without the onboarded flag and checks that picking a challenge mode and
 * pressing Continue stores both the first-launch flag and the choice. For coding, the language
 * pick, SQL here, is stored as the coding type too; picking CTF lands on Home.
 */
package com.jalnelin.app.screens

import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import org.junit.Test

class OnboardingTest : ScreenTest() {
    @Test
    fun pickingCtfStoresCtfAndOpensHome() {
        launch(onboarded = false)
        await("Choose Challenge")
        click("CTF room")
        click("Continue")
        await("Add Protected App")
        assertStored(true, settings.firstLaunchDoneFlow)
        assertStored(ChallengeMode.CTF, settings.challengeModeFlow)
    }

    @Test
    fun pickingCodingSqlStoresBoth() {
        launch(onboarded = false)
        click("Coding challenge")
        click("SQL")
        click("Continue")
        assertStored(true, settings.firstLaunchDoneFlow)
        assertStored(ChallengeMode.CODING, settings.challengeModeFlow)
        assertStored(CodingChallengeType.SQL, settings.codingChallengeTypeFlow)
    }
}
