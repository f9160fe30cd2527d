/*
 * Drives the lock-gate screen for one target package: it loads that package's active challenge,
 * opens the room, checks submitted flags, and runs the simulated room tools (files, terminal,
 * decoders, network, web, hints). All screen data lives in one immutable state object behind a
 * StateFlow, and every handler replaces that object with a modified copy. A correct flag has the
 * repository record the solve in a coroutine and clear the package's active challenge, while the
 * lock manager grants a temporary unlock at once. The state is then set to Solved. Each tool
 * handler changes only its own fields of the shared state.
 */
package com.jalnelin.app.presentation.lock

import android.util.Base64

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.jalnelin.app.data.repository.CtfChallengeRepository
import com.jalnelin.app.domain.ctf.CtfValidator
import com.jalnelin.app.domain.ctf.VirtualTerminalSimulator
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import com.jalnelin.app.lock.LockGateManager

import java.net.URLDecoder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LockGateViewModel(
    private val targetPackage: String,
    private val challengeRepository: CtfChallengeRepository,
    private val lockGateManager: LockGateManager
) : ViewModel() {

    /**
     * This is declared above the init block because Kotlin runs property initializers and init
     * blocks in source order, so the flow must exist before loadChallenge writes to it.
     */
    private val _uiState = MutableStateFlow(LockGateUiState(targetPackageName = targetPackage))
    val uiState: StateFlow<LockGateUiState> = _uiState.asStateFlow()

    /**
     * This also has to sit above init. If it were declared below, its null initializer would run
     * after loadChallenge and wipe out the simulator just created. It stays null when the room has
     * no terminal.
     */
    private var terminalSimulator: VirtualTerminalSimulator? = null

    init {
        loadChallenge()
    }

    private fun loadChallenge() {
        val challenge = challengeRepository.getActiveChallengeForPackage(targetPackage)
        
        // Find suitable default tab
        val defaultTab = when {
            // The first true flag wins, in order. For example, a room with a terminal and a
            // decoder but no files opens on TERMINAL, and a room with no tools falls back to
            // HINTS.
            challenge.environment.hasFiles -> RoomTab.FILES
            challenge.environment.hasTerminal -> RoomTab.TERMINAL
            challenge.environment.hasDecoder -> RoomTab.DECODER
            challenge.environment.hasNetwork -> RoomTab.NETWORK
            challenge.environment.hasWeb -> RoomTab.WEB
            else -> RoomTab.HINTS
        }

        // Initialize terminal simulator if needed
        if (challenge.environment.hasTerminal) {
            terminalSimulator = VirtualTerminalSimulator(challenge.environment)
        }

        // Initial file selection
        val firstFile = challenge.environment.files.firstOrNull { !it.isHidden }

        // Hidden files are skipped for the first selection. If every file is hidden, or the list
        // is empty, both the path and the content stay null.
        _uiState.value = _uiState.value.copy(
            challenge = challenge,
            selectedTab = defaultTab,
            selectedFilePath = firstFile?.path,
            selectedFileContent = firstFile?.content,
            terminalHistory = if (challenge.environment.hasTerminal) {
                listOf("CTF Simulated Terminal v1.0. Type 'help' for commands.")
            } else emptyList()
        )
    }

    // --- Phase Transitions & Actions ---

    fun onStartRoomClicked() {
        // Only the phase changes, because the challenge and the tool state were already filled in
        // during init.
        _uiState.value = _uiState.value.copy(phase = GateUiPhase.InRoom)
    }

    fun onSelectTab(tab: RoomTab) {
        _uiState.value = _uiState.value.copy(selectedTab = tab)
    }

    fun onFlagInputChanged(input: String) {
        // Typing clears any earlier flag error, so an old message never stays next to new input.
        _uiState.value = _uiState.value.copy(
            submittedFlagInput = input,
            flagError = null
        )
    }

    /**
     * Every submission raises the attempt count, including ones rejected for format. A null
     * challenge makes the submit a no-op that counts nothing.
     */
    fun onSubmitFlag() {
        val state = _uiState.value
        val challenge = state.challenge ?: return
        val attempts = state.attemptsCount + 1

        val result = CtfValidator.validateFlag(challenge, state.submittedFlagInput)

        when (result) {
            is CtfValidator.ValidationResult.Success -> {
                // The score depends on how many hints were revealed at the moment of submission.
                val score = CtfValidator.calculateScore(challenge.xp, state.hintsRevealed)
                
                // Save progress
                viewModelScope.launch {
                    // The record is built from the state captured before launch, so it holds the
                    // values from submission time.
                    val record = SolvedChallengeRecord(
                        challengeId = challenge.id,
                        solved = true,
                        scoreEarned = score,
                        attemptsCount = attempts,
                        hintsUsed = state.hintsRevealed
                    )
                    // Inside the coroutine, the solve is saved before the active challenge is
                    // cleared. The unlock and the state update below do not wait for either call.
                    challengeRepository.markChallengeSolved(record)
                    challengeRepository.clearActiveChallengeForPackage(targetPackage)
                }

                // Trigger temporary app unlock
                lockGateManager.grantTemporaryUnlock(targetPackage, challenge.id)

                // The duration is read from the lock manager right after the unlock is granted, so
                // the Solved screen shows the current setting.
                _uiState.value = _uiState.value.copy(
                    phase = GateUiPhase.Solved(
                        score = score,
                        flag = challenge.flag,
                        durationMinutes = lockGateManager.getConfiguredDurationMinutes()
                    ),
                    flagError = null,
                    attemptsCount = attempts
                )
            }
            is CtfValidator.ValidationResult.InvalidFormat -> {
                // The validator's own reason is shown word for word, unlike the fixed message used
                // for a wrong flag.
                _uiState.value = _uiState.value.copy(
                    flagError = result.reason,
                    attemptsCount = attempts
                )
            }
            is CtfValidator.ValidationResult.IncorrectFlag -> {
                _uiState.value = _uiState.value.copy(
                    flagError = "Incorrect flag. Try again!",
                    attemptsCount = attempts
                )
            }
        }
    }

    // --- Hints Controller ---

    fun onRevealNextHint() {
        val state = _uiState.value
        // With no challenge the limit is 0, so nothing happens. With 3 hints and 3 already
        // revealed, the call is ignored.
        val maxHints = state.challenge?.hints?.size ?: 0
        if (state.hintsRevealed < maxHints) {
            _uiState.value = state.copy(hintsRevealed = state.hintsRevealed + 1)
        }
    }

    // --- Files Simulator Controller ---

    fun onSelectFile(path: String) {
        val challenge = _uiState.value.challenge
        // The path is stored even when no file matches it, and in that case the shown content
        // becomes null.
        val file = challenge?.environment?.files?.firstOrNull { it.path == path }
        _uiState.value = _uiState.value.copy(
            selectedFilePath = path,
            selectedFileContent = file?.content
        )
    }

    // --- Decoder Tool Controller ---

    fun onDecoderInputChanged(input: String) {
        _uiState.value = _uiState.value.copy(
            decoderInput = input,
            decoderError = null
        )
    }

    fun onRunBase64Decode() {
        val input = _uiState.value.decoderInput.trim()
        try {
            // Bad Base64 throws, and the catch sets only the error. On any decoder failure the
            // previous decoderOutput stays on screen.
            val bytes = Base64.decode(input, Base64.DEFAULT)
            val outStr = String(bytes, Charsets.UTF_8)
            _uiState.value = _uiState.value.copy(decoderOutput = outStr, decoderError = null)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(decoderError = "Invalid Base64 input")
        }
    }

    fun onRunHexDecode() {
        // All whitespace is removed before pairing. For example, "48 69" becomes "4869", which
        // gives bytes 0x48 and 0x69, decoded as "Hi". A non-hex character throws
        // NumberFormatException.
        val input = _uiState.value.decoderInput.trim().replace("\\s+".toRegex(), "")
        try {
            // A trailing odd character is decoded as a single hex digit
            val bytes = input.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val outStr = String(bytes, Charsets.UTF_8)
            _uiState.value = _uiState.value.copy(decoderOutput = outStr, decoderError = null)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(decoderError = "Invalid Hex input")
        }
    }

    fun onRunUrlDecode() {
        val input = _uiState.value.decoderInput.trim()
        try {
            // A '+' decodes to a space. A malformed percent escape throws and is reported as a
            // failure.
            val decoded = URLDecoder.decode(input, "UTF-8")
            _uiState.value = _uiState.value.copy(decoderOutput = decoded, decoderError = null)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(decoderError = "URL decode failed")
        }
    }

    fun onRunCaesarShift(shift: Int = 13) {
        val input = _uiState.value.decoderInput
        val sb = StringBuilder()
        input.forEach { char ->
            when (char) {
                in 'a'..'z' -> {
                    // Adding 26 keeps the sum non-negative for shifts down to -26. For example,
                    // 'a' with shift -3 gives (0-3+26)%26=23, which is 'x', and 'a' with the
                    // default 13 gives 'n'.
                    sb.append((((char - 'a' + shift + 26) % 26) + 'a'.code).toChar())
                }
                in 'A'..'Z' -> {
                    sb.append((((char - 'A' + shift + 26) % 26) + 'A'.code).toChar())
                }
                else -> {
                    sb.append(char)
                }
            }
        }
        _uiState.value = _uiState.value.copy(decoderOutput = sb.toString(), decoderError = null)
    }

    // --- Terminal Simulator Controller ---

    fun onTerminalInputChanged(input: String) {
        _uiState.value = _uiState.value.copy(terminalInput = input)
    }

    fun onExecuteTerminalCommand() {
        val input = _uiState.value.terminalInput
        // Without a simulator, or with blank input, the command is ignored and the typed text
        // stays in the field.
        val simulator = terminalSimulator ?: return
        if (input.trim().isEmpty()) return

        val output = simulator.execute(input)
        val newHistory = _uiState.value.terminalHistory.toMutableList()
        // The raw input is echoed after the prompt. An empty output adds only this echo line.
        newHistory.add("ctf@room:~$ $input")
        if (output.isNotEmpty()) {
            newHistory.add(output)
        }

        _uiState.value = _uiState.value.copy(
            terminalHistory = newHistory,
            terminalInput = ""
        )
    }

    // --- Network Analyzer Controller ---

    fun onSelectPacket(packetId: Int) {
        // The id is stored without checking that such a packet exists.
        _uiState.value = _uiState.value.copy(selectedPacketId = packetId)
    }

    // --- Web Viewer Controller ---

    fun onNavigateWebUrl(url: String) {
        // The URL is kept exactly as given and is not parsed or checked.
        _uiState.value = _uiState.value.copy(webCurrentUrl = url)
    }

    class Factory(
        private val targetPackage: String,
        private val challengeRepository: CtfChallengeRepository,
        private val lockGateManager: LockGateManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This ignores modelClass and always builds a LockGateViewModel, whatever class was
            // requested.
            return LockGateViewModel(targetPackage, challengeRepository, lockGateManager) as T
        }
    }
}
