/*
 * Checks that the Challenges tab sums stored solved records: two records give 2 solved out of the
 * bundled total, 3 + 2 = 5 attempts and 150 + 100 = 250 XP. The total comes from the repository,
 * so the test holds for any number of bundled rooms.
 */
package com.jalnelin.app.screens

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
        figure("CTFs solved", "2 / $total")
        figure("Attempts", "5")
        figure("XP", "250")
    }
}
