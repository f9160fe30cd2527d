/*
 * Checks Home's summary figures against state written before launch, and its navigation to
 * Statistics and Apps. Two protected apps give 2, the disabled Notes rule leaves one active rule,
 * and one solved record gives 1 of the bundled total. The same record drives the Statistics page:
 * 3 attempts and 150 XP.
 */
package com.jalnelin.app.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.runBlocking
import org.junit.Test

class HomeTest : ScreenTest() {
    @Test
    fun showsStoredFiguresAndOpensStatistics() {
        val ctf = AppContainer.getCtfChallengeRepository(context)
        runBlocking {
            apps.setAppProtected("com.example.maps", true)
            apps.setAppProtected("com.example.notes", true)
            rules.addRule(rule("com.example.maps", "2030-01-08T12:00", "2030-01-08T18:00"))
            rules.addRule(rule("com.example.notes", "2030-01-08T12:00", "2030-01-08T18:00", enabled = false))
            ctf.markChallengeSolved(SolvedChallengeRecord("c1", scoreEarned = 150, attemptsCount = 3, hintsUsed = 0))
        }
        val total = ctf.getAllChallenges().size
        launch()
        figure("Protected apps", "2")
        figure("Active rules", "1")
        figure("CTFs solved", "1 / $total")
        figure("Protection", "On")

        click("View Detailed Statistics")
        await("Statistics")
        figure("CTFs solved", "1 / $total")
        figure("Attempts", "3")
        figure("XP", "150")
        compose.onNodeWithContentDescription("Back").performClick()
        // Back returns to Home, recognised by its Add Protected App button.
        await("Add Protected App")
    }

    @Test
    fun addProtectedAppOpensApps() {
        launch()
        click("Add Protected App")
        // Protect all shown exists only on the Apps tab, so its text proves the navigation.
        await("Protect all shown")
    }
}
