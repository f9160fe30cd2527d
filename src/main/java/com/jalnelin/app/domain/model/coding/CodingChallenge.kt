package com.jalnelin.app.domain.model.coding

import com.jalnelin.app.domain.model.ctf.CtfDifficulty

/** A single coding challenge inside a CTF pack. */
data class CodingChallenge(
    val id: String,
    val title: String,
    val category: String,
    val difficulty: CtfDifficulty,
    val mode: CodingMode,
    val description: String,
    val objective: String,
    /** Starter code for the challenge, if any. */
    val code: String?,
    /** DB schema text, if any. */
    val schema: String? = null,
    /** Sample rows, if any. */
    val sampleData: String? = null,
    /** Demo input, if any. */
    val testInput: String? = null,
    val expectedOutput: String,
    val flag: String,
    val hints: List<String> = emptyList(),
    val explanation: String,
    val xp: Int = 100
)
