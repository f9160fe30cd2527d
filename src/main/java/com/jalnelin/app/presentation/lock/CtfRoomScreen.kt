/*
 * Draws a LockGateViewModel's state as the CTF room's three phases. It reads everything from the
 * collected state and sends every action to the view model. In the room, the tab row lists only
 * the tools the challenge environment enables. The body shows whichever tab is selected, and the
 * flag field always sits underneath. Private helpers draw the files, decoder and web tabs, while
 * the terminal and network tabs are drawn inline.
 */
package com.jalnelin.app.presentation.lock

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalnelin.app.domain.model.ctf.CtfEnvironment

/**
 * The CTF room: welcome, the room with its tools and the flag field, then the solved view.
 */
@Composable
fun CtfRoomScreen(viewModel: LockGateViewModel, onClose: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // With no challenge in the state, nothing is composed, as on the coding screen.
    val challenge = state.challenge ?: return
    when (val phase = state.phase) {
        GateUiPhase.Welcome -> GateWelcome(
            title = challenge.title,
            details = listOf("Category: ${challenge.category.name}", "Difficulty: ${challenge.difficulty.name}"),
            description = challenge.description,
            objective = challenge.objective,
            onStart = viewModel::onStartRoomClicked
        )
        GateUiPhase.InRoom -> GatePage {
            Text(text = challenge.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            val env = challenge.environment
            GateTabs(RoomTab.values().filter { env.enables(it) }, state.selectedTab, viewModel::onSelectTab)
            when (state.selectedTab) {
                RoomTab.FILES -> FilesTab(env, state, viewModel)
                RoomTab.TERMINAL -> {
                    // Each history entry is its own monospace block, in stored order, and the
                    // command field follows the output.
                    state.terminalHistory.forEach { GateCode(it) }
                    GateInput(state.terminalInput, viewModel::onTerminalInputChanged, "Command", "terminal_input", null, "Run" to viewModel::onExecuteTerminalCommand)
                }
                RoomTab.DECODER -> DecoderTab(state, viewModel)
                RoomTab.NETWORK -> {
                    env.packets.forEach { p ->
                        GateListItem("#${p.id} ${p.source} → ${p.destination} ${p.protocol} ${p.info}", p.id == state.selectedPacketId) {
                            viewModel.onSelectPacket(p.id)
                        }
                    }
                    // firstOrNull finds the selected packet. With no selection, or an id that
                    // matches no packet, no details block is shown.
                    env.packets.firstOrNull { it.id == state.selectedPacketId }?.let { GateCode(it.details) }
                }
                RoomTab.WEB -> WebTab(env, state.webCurrentUrl, viewModel::onNavigateWebUrl)
                RoomTab.HINTS -> GateHints(challenge.hints, state.hintsRevealed, viewModel::onRevealNextHint)
            }
            // The flag field sits outside the tab when, so it stays on screen while the user
            // switches tabs. Its text lives in the view model's state.
            GateInput(state.submittedFlagInput, viewModel::onFlagInputChanged, "Flag (RJDSF{...})", "flag_input", state.flagError, "Submit" to viewModel::onSubmitFlag)
        }
        is GateUiPhase.Solved -> GateSolved(phase.flag, phase.score, phase.durationMinutes, onClose)
    }
}

/** HINTS is always there; every other tab only when the environment enables its tool. */
private fun CtfEnvironment.enables(tab: RoomTab): Boolean = when (tab) {
    RoomTab.FILES -> hasFiles
    RoomTab.TERMINAL -> hasTerminal
    RoomTab.DECODER -> hasDecoder
    RoomTab.NETWORK -> hasNetwork
    RoomTab.WEB -> hasWeb
    RoomTab.HINTS -> true
}

@Composable
private fun FilesTab(env: CtfEnvironment, state: LockGateUiState, viewModel: LockGateViewModel) {
    // Hidden files are left out of the list. The content shown below comes from
    // selectedFileContent in the state, not from this list.
    env.files.filterNot { it.isHidden }.forEach { file ->
        GateListItem("${file.permissions} ${file.path}", file.path == state.selectedFilePath) {
            viewModel.onSelectFile(file.path)
        }
    }
    state.selectedFileContent?.let { GateCode(it) }
}

@Composable
private fun DecoderTab(state: LockGateUiState, viewModel: LockGateViewModel) {
    // All four buttons work on the same decoderInput, and each result or error comes back through
    // the state.
    GateInput(
        state.decoderInput, viewModel::onDecoderInputChanged, "Encoded text", "decoder_input", state.decoderError,
        "Base64" to viewModel::onRunBase64Decode,
        "Hex" to viewModel::onRunHexDecode,
        "URL" to viewModel::onRunUrlDecode,
        "ROT13" to { viewModel.onRunCaesarShift() }
    )
    // A failed decode keeps the last output in the state; only the error is shown then.
    if (state.decoderError == null && state.decoderOutput.isNotEmpty()) GateCode(state.decoderOutput)
}

@Composable
private fun WebTab(env: CtfEnvironment, currentUrl: String, onNavigate: (String) -> Unit) {
    // The field text is local state seeded from currentUrl once. Because remember has no key,
    // later changes to currentUrl do not reset it.
    var path by remember { mutableStateOf(currentUrl) }
    GateInput(path, { path = it }, "Path", "web_path", null, "Go" to { onNavigate(path) })
    // The page shown follows currentUrl, not the typed path, so editing the field changes nothing
    // until Go is pressed. A path with no exact match shows the 404 text.
    val page = env.webPages.firstOrNull { it.path == currentUrl }
    if (page != null) {
        Text(text = page.title, fontWeight = FontWeight.Bold)
        GateCode(page.htmlBody)
    } else {
        Text("404 Not Found: $currentUrl")
    }
}
