/*
 * Running totals of solved challenges, attempts and earned XP, all starting at zero.
 */
package com.jalnelin.app.domain.model.ctf

data class CtfUserStats(
    val totalSolved: Int = 0,
    val totalAttempts: Int = 0,
    val totalXp: Int = 0
)
