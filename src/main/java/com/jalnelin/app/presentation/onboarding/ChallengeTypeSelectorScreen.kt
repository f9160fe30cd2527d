/*
 * Onboarding screen where the user picks CTF or Coding, and for Coding one CodingChallengeType,
 * before continuing. The choice lives in two rememberSaveable values, so it survives configuration
 * changes. It is handed on through onSelectionComplete only when Continue is pressed. The radio
 * group itself is ChallengeTypeOptions, a stateless piece that reports each selection upward.
 */
package com.jalnelin.app.presentation.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType

/**
 * First-launch choice of the challenge that unlocks a protected app. Continue is enabled once CTF,
 * or Coding with a type, is chosen; CTF hands on a null coding type.
 */
@Composable
fun ChallengeTypeSelectorScreen(onSelectionComplete: (ChallengeMode, CodingChallengeType?) -> Unit) {
    // Both values start as null, so nothing is preselected and Continue starts disabled.
    var mode by rememberSaveable { mutableStateOf<ChallengeMode?>(null) }
    // Switching back to CTF keeps any coding type chosen earlier. It is not passed on for CTF, and
    // it is still selected if the user returns to Coding.
    var codingType by rememberSaveable { mutableStateOf<CodingChallengeType?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Choose Challenge",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "What must be solved before a protected app opens?",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        ChallengeTypeOptions(
            mode = mode,
            codingType = codingType,
            onModeSelected = { mode = it },
            onTypeSelected = { codingType = it }
        )
        // mode?.let is needed because a delegated var cannot be smart-cast. The coding type is
        // passed only for CODING, so a type left over from an earlier Coding choice never reaches
        // the callback.
        Button(
            onClick = { mode?.let { m -> onSelectionComplete(m, if (m == ChallengeMode.CODING) codingType else null) } },
            enabled = mode == ChallengeMode.CTF || (mode == ChallengeMode.CODING && codingType != null),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Continue")
        }
    }
}

/**
 * The CTF / Coding choice, with the coding types listed while Coding is chosen. Shared by the
 * onboarding and Settings screens.
 */
@Composable
internal fun ChallengeTypeOptions(
    mode: ChallengeMode?,
    codingType: CodingChallengeType?,
    onModeSelected: (ChallengeMode) -> Unit,
    onTypeSelected: (CodingChallengeType) -> Unit
) {
    Column {
        RadioRow("CTF room", mode == ChallengeMode.CTF) { onModeSelected(ChallengeMode.CTF) }
        RadioRow("Coding challenge", mode == ChallengeMode.CODING) { onModeSelected(ChallengeMode.CODING) }
        // The coding types are composed only while Coding is selected. Hiding them does not clear
        // codingType.
        if (mode == ChallengeMode.CODING) {
            // entries lists the types in declaration order, which is the order shown.
            CodingChallengeType.entries.forEach { type ->
                RadioRow(type.displayName, codingType == type, Modifier.padding(start = 32.dp)) {
                    onTypeSelected(type)
                }
            }
        }
    }
}

@Composable
private fun RadioRow(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so the 32dp indent of the coding types lies outside the
    // clickable area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick = null leaves the button itself non-interactive. Taps go to the row's
        // selectable, so the row and the button act as one radio control for accessibility.
        RadioButton(selected = selected, onClick = null)
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
    }
}
