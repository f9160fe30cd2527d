/*
 * Runs a coding quiz on the lock screen. On creation it loads the active challenge for the target
 * package and picks a starting tab. Each user action then replaces the single immutable state in a
 * StateFlow with an edited copy. A correct answer reveals the flag. After that, the unlock action
 * scores the solve, saves it in a coroutine, grants a timed unlock through LockGateManager and
 * shows the flag phase. Factory builds the view model from its constructor arguments.
 */
package com.jalnelin.app.presentation.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalnelin.app.data.repository.CodingChallengeRepository
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import com.jalnelin.app.lock.LockGateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel orchestrating the coding quiz flow and gamified hints.
 */
class CodingChallengeViewModel(
    private val targetPackage: String,
    private val challengeType: CodingChallengeType,
    private val codingChallengeRepository: CodingChallengeRepository,
    private val lockGateManager: LockGateManager
) : ViewModel() {

    /**
     * Package and type are seeded here, so they are already set before loadChallenge adds the
     * challenge.
     */
    private val _uiState = MutableStateFlow(
        CodingUiState(
            targetPackageName = targetPackage,
            challengeType = challengeType
        )
    )
    val uiState: StateFlow<CodingUiState> = _uiState.asStateFlow()

    init {
        // The repository lookup is a plain call, so the challenge is in state by the time
        // construction finishes.
        loadChallenge()
    }

    private fun loadChallenge() {
        val challenge = codingChallengeRepository.getActiveChallengeForPackage(targetPackage, challengeType)
        // Opens the first tab with content: code if present, else schema, else code. For example,
        // a challenge with only a schema opens SCHEMA.
        val initialTab = when {
            challenge.code != null -> CodingTab.CODE
            challenge.schema != null -> CodingTab.SCHEMA
            else -> CodingTab.CODE
        }
        _uiState.value = _uiState.value.copy(
            challenge = challenge,
            activeTab = initialTab
        )
    }

    fun onStartRoomClicked() {
        _uiState.value = _uiState.value.copy(phase = CodingUiPhase.InRoom)
    }

    fun onSelectTab(tab: CodingTab) {
        _uiState.value = _uiState.value.copy(activeTab = tab)
    }

    fun onAnswerInputChanged(input: String) {
        // Editing clears any earlier error, so a stale message vanishes as soon as the user types.
        _uiState.value = _uiState.value.copy(answerInput = input, answerError = null)
    }

    fun onSubmitAnswer() {
        val currentState = _uiState.value
        val challenge = currentState.challenge ?: return
        // Both sides are trimmed, so surrounding spaces or newlines never cause a mismatch.
        // Otherwise the match is exact and case-sensitive.
        val answer = currentState.answerInput.trim()
        // A blank answer still counts as an attempt.
        if (answer.isEmpty()) {
            _uiState.value = currentState.copy(
                answerError = "Please enter your answer",
                attemptsCount = currentState.attemptsCount + 1
            )
            return
        }

        val expectedOutput = challenge.expectedOutput.trim()
        val isCorrect = (answer == expectedOutput)

        if (isCorrect) {
            // Correct answer: reveal the flag
            _uiState.value = currentState.copy(
                answerError = null,
                flagRevealed = challenge.flag,
                attemptsCount = currentState.attemptsCount + 1
            )
        } else {
            // Incorrect answer
            _uiState.value = currentState.copy(
                answerError = "Incorrect output. Try again! (Attempt ${currentState.attemptsCount + 1})",
                attemptsCount = currentState.attemptsCount + 1
            )
        }
    }

    /**
     * Does nothing unless a flag was revealed, which only happens after a correct answer.
     */
    fun onFlagCopiedAndUnlock() {
        val currentState = _uiState.value
        val challenge = currentState.challenge ?: return
        val flag = currentState.flagRevealed ?: return

        // 1. Calculate gamified final score
        val finalScore = calculateScore(challenge.xp, currentState.hintsRevealed)

        // 2. Persist solve progress
        viewModelScope.launch {
            // The record uses values captured from the state at tap time, not state read later
            // inside the coroutine.
            codingChallengeRepository.markChallengeSolved(
                SolvedChallengeRecord(
                    challenge.id,
                    true,
                    finalScore,
                    currentState.attemptsCount,
                    currentState.hintsRevealed
                )
            )
            // Runs after the solve is saved, in the same coroutine. The grant and phase change
            // below do not wait for either call.
            codingChallengeRepository.clearActiveChallengeForPackage(targetPackage)
        }

        // 3. Trigger shared LockGateManager timed unlock grant
        lockGateManager.grantTemporaryUnlock(targetPackage, challenge.id)

        // Update phase
        _uiState.value = currentState.copy(
            phase = CodingUiPhase.FlagShown(
                flag = flag,
                score = finalScore,
                durationMinutes = lockGateManager.getConfiguredDurationMinutes()
            )
        )
    }

    fun onRevealNextHint() {
        val state = _uiState.value
        // With no challenge or no hints the cap is 0, so nothing is revealed.
        val maxHints = state.challenge?.hints?.size ?: 0
        if (state.hintsRevealed < maxHints) {
            _uiState.value = state.copy(hintsRevealed = state.hintsRevealed + 1)
        }
    }

    /**
     * Score for baseXp 100: 0 hints gives 100, 1 hint gives 75, 2 or more give 50. toInt
     * truncates, so 45 with one hint gives 33.75, which becomes 33.
     */
    private fun calculateScore(baseXp: Int, hintsUsedCount: Int): Int {
        return when (hintsUsedCount) {
            0 -> baseXp
            1 -> (baseXp * 0.75).toInt()
            else -> (baseXp * 0.50).toInt()
        }
    }

    class Factory(
        private val targetPackage: String,
        private val challengeType: CodingChallengeType,
        private val codingChallengeRepository: CodingChallengeRepository,
        private val lockGateManager: LockGateManager
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so this view model is always returned whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CodingChallengeViewModel(
                targetPackage = targetPackage,
                challengeType = challengeType,
                codingChallengeRepository = codingChallengeRepository,
                lockGateManager = lockGateManager
            ) as T
        }
    }
}
