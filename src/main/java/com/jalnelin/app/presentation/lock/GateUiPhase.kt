package com.jalnelin.app.presentation.lock

/**
 * Current screen within the gate experience.
 */
sealed class GateUiPhase {
    /** Welcome / room intro. */
    object Welcome : GateUiPhase()

    /** Inside the CTF room workspace. */
    object InRoom : GateUiPhase()

    /** Solved view with score, flag, and completion duration. */
    data class Solved(
        val score: Int,
        val flag: String,
        val durationMinutes: Int,
    ) : GateUiPhase()
}
