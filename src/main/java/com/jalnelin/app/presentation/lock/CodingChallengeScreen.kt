/*
 * Draws a CodingChallengeViewModel's state as one of three phases and sends every action back to
 * the view model. Nothing is composed until the state holds a challenge. In the room phase, the
 * tabs, answer field and hint count all come from the state. Once a flag is revealed, one click
 * copies it and triggers the unlock. The FlagShown phase shows the solved view, which hands
 * control to onClose.
 */
package com.jalnelin.app.presentation.lock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The coding challenge: welcome, the code with its answer field, then the flag once copied.
 */
@Composable
fun CodingChallengeScreen(viewModel: CodingChallengeViewModel, onClose: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Returning early leaves the composition empty until a challenge is present. No loading
    // indicator is shown.
    val challenge = state.challenge ?: return
    val clipboard = LocalClipboardManager.current
    when (val phase = state.phase) {
        CodingUiPhase.Welcome -> GateWelcome(
            title = challenge.title,
            details = listOf(
                "${state.challengeType.displayName} · Mode: ${challenge.mode.name}",
                "Difficulty: ${challenge.difficulty.name}"
            ),
            description = challenge.description,
            objective = challenge.objective,
            onStart = viewModel::onStartRoomClicked
        )
        CodingUiPhase.InRoom -> GatePage {
            Text(text = challenge.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Schema and data only show when the challenge has them; code and hints always do.
            val tabs = CodingTab.values().filter {
                (it != CodingTab.SCHEMA || challenge.schema != null) && (it != CodingTab.DATA || challenge.sampleData != null)
            }
            // If activeTab was filtered out of the list, GateTabs highlights the first tab, while
            // the when below still renders the active one.
            GateTabs(tabs, state.activeTab, viewModel::onSelectTab)
            when (state.activeTab) {
                CodingTab.CODE -> GateCode(challenge.code ?: "No code for this challenge.")
                // orEmpty only satisfies the nullable type, because the filter above lists this
                // tab only when the field is non-null.
                CodingTab.SCHEMA -> GateCode(challenge.schema.orEmpty())
                CodingTab.DATA -> GateCode(challenge.sampleData.orEmpty())
                CodingTab.HINTS -> GateHints(challenge.hints, state.hintsRevealed, viewModel::onRevealNextHint)
            }
            GateInput(state.answerInput, viewModel::onAnswerInputChanged, "Your answer", "answer_input", state.answerError, "Submit" to viewModel::onSubmitAnswer)
            state.flagRevealed?.let { flag ->
                GateCode(flag)
                // The copy happens before onFlagCopiedAndUnlock is called, so the flag is already
                // on the clipboard when the view model reacts.
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(flag))
                        viewModel.onFlagCopiedAndUnlock()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Copy flag and unlock") }
            }
        }
        is CodingUiPhase.FlagShown -> GateSolved(phase.flag, phase.score, phase.durationMinutes, onClose)
    }
}
