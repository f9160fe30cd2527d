/*
 * Holds all state of the CTF room gate as one immutable value, changed by copying. Defaults
 * describe a fresh gate: Welcome phase, Files tab, no challenge, empty inputs, web path at root.
 */
package com.jalnelin.app.presentation.lock

import com.jalnelin.app.domain.model.ctf.CtfChallenge

/**
 * Null fields mean nothing is selected or no error is shown; the counters start at zero.
 */
data class LockGateUiState(
    val targetPackageName: String = "",
    val phase: GateUiPhase = GateUiPhase.Welcome,
    val challenge: CtfChallenge? = null,
    val selectedTab: RoomTab = RoomTab.FILES,
    /** Flag submit field. */
    val submittedFlagInput: String = "",
    val flagError: String? = null,
    val attemptsCount: Int = 0,
    val hintsRevealed: Int = 0,
    val selectedFilePath: String? = null,
    val selectedFileContent: String? = null,
    val decoderInput: String = "",
    val decoderOutput: String = "",
    val decoderError: String? = null,
    val terminalHistory: List<String> = emptyList(),
    val terminalInput: String = "",
    /** Id of the selected packet, or null. */
    val selectedPacketId: Int? = null,
    /** Web tab: current in-room URL path. */
    val webCurrentUrl: String = "/",
)
