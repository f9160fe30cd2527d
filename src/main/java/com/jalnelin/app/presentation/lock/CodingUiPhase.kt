/*
 * Screen stages: welcome, in the room, then the flag with score and unlock minutes.
 */
package com.jalnelin.app.presentation.lock

sealed class CodingUiPhase {
    object Welcome : CodingUiPhase()
    object InRoom : CodingUiPhase()
    data class FlagShown(
        val flag: String,
        val score: Int,
        val durationMinutes: Int
    ) : CodingUiPhase()
}
