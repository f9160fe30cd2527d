/*
 * Immutable record of one challenge: its texts, expected flag, optional hints, an XP reward
 * defaulting to 100, and its environment.
 */
package com.jalnelin.app.domain.model.ctf

data class CtfChallenge(
    val id: String,
    val title: String,
    val category: CtfCategory,
    val difficulty: CtfDifficulty,
    val description: String,
    val objective: String,
    val flag: String,
    val hints: List<String> = emptyList(),
    val explanation: String,
    val xp: Int = 100,
    val environment: CtfEnvironment
)
