/*
 * Stores a challenge's score, attempts and hints used; solvedAt defaults to wall-clock
 * milliseconds at creation.
 */
package com.jalnelin.app.domain.model.ctf

data class SolvedChallengeRecord(
    val challengeId: String,
    val solved: Boolean = true,
    val scoreEarned: Int,
    val attemptsCount: Int,
    val hintsUsed: Int,
    val solvedAt: Long = System.currentTimeMillis()
)
