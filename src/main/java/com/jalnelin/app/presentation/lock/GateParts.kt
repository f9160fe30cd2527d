/*
 * Shared composables for the CTF room and coding challenge screens: a scrolling page, the welcome
 * and solved views, a tab row, an input with action buttons, monospace blocks, selectable list
 * lines and a hint reveal. None of them holds state. Each takes values and callbacks from the
 * caller, whose view model owns the state. GateWelcome and GateSolved wrap themselves in GatePage.
 * The other parts emit loose children that the caller's GatePage stacks with 12dp spacing.
 */
package com.jalnelin.app.presentation.lock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Scrolling column that holds every phase of both gate screens. */
@Composable
internal fun GatePage(content: @Composable () -> Unit) {
    // fillMaxSize sizes the viewport before verticalScroll. Padding placed after verticalScroll is
    // inside the scrolled content, so it moves along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        content()
    }
}

/** Intro shared by the CTF room and the coding challenge; [details] are the short facts lines. */
@Composable
internal fun GateWelcome(
    title: String,
    details: List<String>,
    description: String,
    objective: String,
    onStart: () -> Unit
) {
    GatePage {
        Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Each details line is its own Text, in list order. An empty list adds nothing.
        details.forEach { Text(text = it, style = MaterialTheme.typography.labelLarge) }
        Text(text = description, style = MaterialTheme.typography.bodyMedium)
        Text(text = "Objective: $objective", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("Start") }
    }
}

/** Result shown after a solve: the control here closes the gate, so the unlocked app is next. */
@Composable
internal fun GateSolved(flag: String, score: Int, durationMinutes: Int, onClose: () -> Unit) {
    GatePage {
        Text(text = "Challenge solved!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(text = "Score: $score XP")
        Text(text = flag, fontFamily = FontFamily.Monospace)
        Text(text = "App unlocked for $durationMinutes minutes")
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth().testTag("close_gate")) {
            Text("Continue to app")
        }
    }
}

/** One tab per entry of [tabs], labelled by its enum name. */
@Composable
internal fun <T : Enum<T>> GateTabs(tabs: List<T>, selected: T, onSelect: (T) -> Unit) {
    // indexOf returns -1 when selected is not among tabs. coerceAtLeast(0) turns that into 0, so
    // the row still gets a valid index and marks the first tab, even though no Tab reports itself
    // as selected.
    ScrollableTabRow(selectedTabIndex = tabs.indexOf(selected).coerceAtLeast(0), edgePadding = 0.dp) {
        // Labels and test tags both use the raw enum name, for example tab_HINTS, so renaming a
        // constant changes what is shown and what tests look for.
        tabs.forEach { tab ->
            Tab(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                text = { Text(tab.name) },
                modifier = Modifier.testTag("tab_${tab.name}")
            )
        }
    }
}

/** Text field with a row of buttons below it ([actions]: label to handler) and the error, if any. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GateInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    error: String?,
    vararg actions: Pair<String, () -> Unit>
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
    // FlowRow wraps the buttons onto further lines when they do not fit, as can happen with the
    // four decoder buttons.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { (text, onClick) -> Button(onClick = onClick) { Text(text) } }
    }
    // The error text appears below the buttons, and only while error is non-null.
    error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
}

/** Monospace block for code, file content, terminal output and the like. */
@Composable
internal fun GateCode(text: String) {
    Text(text = text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
}

/** Selectable line of a list (files, packets); the selected one is shown in the primary colour. */
@Composable
internal fun GateListItem(text: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the 4dp vertical padding is part of the touch area.
    Text(
        text = text,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp)
    )
}

/** The first [revealed] of [hints], numbered, and a button that reveals the next one. */
@Composable
internal fun GateHints(hints: List<String>, revealed: Int, onReveal: () -> Unit) {
    // take(revealed) stops at the list size, so a revealed value above hints.size shows every
    // hint. Numbering starts at 1: revealed = 2 shows Hint 1 and Hint 2.
    hints.take(revealed).forEachIndexed { i, hint -> Text("Hint ${i + 1}: $hint") }
    // The button is disabled once every hint is shown, for example when it reads "Reveal hint
    // (3/3)".
    Button(onClick = onReveal, enabled = revealed < hints.size) {
        Text("Reveal hint ($revealed/${hints.size})")
    }
}
