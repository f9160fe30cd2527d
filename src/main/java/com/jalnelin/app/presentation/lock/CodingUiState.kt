/*
 * Immutable snapshot of the coding quiz screen, which the view model replaces via copy on each
 * action. The defaults describe the welcome stage before a challenge loads.
 */
package com.jalnelin.app.presentation.lock

import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.domain.model.coding.CodingChallenge
import com.jalnelin.app.domain.model.coding.CodingChallengeType

/**
 * hintsRevealed counts up from zero, capped at the challenge's hint count. attemptsCount includes
 * blank submissions.
 */
data class CodingUiState(
    val targetPackageName: String = "",
    val phase: CodingUiPhase = CodingUiPhase.Welcome,
    val challenge: CodingChallenge? = null,
    val challengeType: CodingChallengeType = CodingChallengeType.PYTHON,
    val answerInput: String = "",
    val answerError: String? = null,
    val hintsRevealed: Int = 0,
    val flagRevealed: String? = null,
    val attemptsCount: Int = 0,
    val activeTab: CodingTab = CodingTab.CODE,
    val durationMinutes: Int = SettingsDataStore.DEFAULT_UNLOCK_DURATION_MINUTES
)
