package com.jalnelin.app.presentation.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.presentation.challenges.ScreenTitle
import com.jalnelin.app.presentation.settings.SwitchRow
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** How schedule times are shown and typed. */
internal val ScheduleDateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Start and end are typed as text in [ScheduleDateTimeFormat]; text that does not parse reaches
 * onSaveSchedule as null, so the view model's validation message shows.
 */
@Composable
fun ProtectionScheduleEditorScreen(
    packageName: String,
    appDisplayName: String,
    existingRule: ProtectionRule?,
    overlapError: String?,
    onSaveSchedule: (LocalDateTime?, LocalDateTime?, Boolean) -> Unit,
    onCancel: () -> Unit
) {
    var start by rememberSaveable(existingRule) { mutableStateOf(existingRule?.startDateTime?.format(ScheduleDateTimeFormat) ?: "") }
    var end by rememberSaveable(existingRule) { mutableStateOf(existingRule?.endDateTime?.format(ScheduleDateTimeFormat) ?: "") }
    var enabled by rememberSaveable(existingRule) { mutableStateOf(existingRule?.enabled ?: true) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenTitle(if (existingRule == null) "New Schedule" else "Edit Schedule")
        Text("$appDisplayName ($packageName)", color = MaterialTheme.colorScheme.onSurfaceVariant)
        DateTimeField("Start", start) { start = it }
        DateTimeField("End", end) { end = it }
        SwitchRow("Enabled", enabled) { enabled = it }
        overlapError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            Button(onClick = { onSaveSchedule(parseDateTime(start), parseDateTime(end), enabled) }) { Text("Save") }
        }
    }
}

/** A text field for one date-time, tagged "schedule_<label>" in lower case. */
@Composable
private fun DateTimeField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("$label (yyyy-MM-dd HH:mm)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("schedule_${label.lowercase()}")
    )
}

private fun parseDateTime(text: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(text.trim(), ScheduleDateTimeFormat) }.getOrNull()
