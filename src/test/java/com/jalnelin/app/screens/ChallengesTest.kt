package com.jalnelin.app.screens

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ChallengesTest : ScreenTest() {
    @Test
    fun tabShowsSolvedOfTotalAttemptsAndXpFromStoredRecords() {
        val ctf = AppContainer.getCtfChallengeRepository(context)
        runBlocking {
            ctf.markChallengeSolved(SolvedChallengeRecord("c1", scoreEarned = 150, attemptsCount = 3, hintsUsed = 0))
            ctf.markChallengeSolved(SolvedChallengeRecord("c2", scoreEarned = 100, attemptsCount = 2, hintsUsed = 1))
        }
        val total = ctf.getAllChallenges().size
        launch()
        openTab("Challenges")
        await("2 / $total")
        compose.onNodeWithText("CTFs solved").assert(hasText("2 / $total"))
        compose.onNodeWithText("Attempts").assert(hasText("5"))
        compose.onNodeWithText("XP").assert(hasText("250"))
    }
}
