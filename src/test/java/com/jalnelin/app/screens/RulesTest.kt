/*
 * Covers the Rules tab: Add with and without protected apps, the list's toggle and confirmed
 * delete, and the editor's prefill, save and validation. State is written through the repositories
 * before launch and read back through them with assertStored, which waits for view-model writes.
 * Times are typed as "yyyy-MM-dd HH:mm" into the fields tagged schedule_start and schedule_end.
 */
package com.jalnelin.app.screens

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.jalnelin.app.installLauncherApp
import java.time.LocalDateTime
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The schedules list and the schedule editor. */
class RulesTest : ScreenTest() {
    /**
     * Its id is "r-com.example.maps" from ScreenTest.rule; an edit must keep it, while a newly
     * added schedule's id is read from what was saved.
     */
    private val stored = rule("com.example.maps", "2030-01-08T12:00", "2030-01-08T18:00")

    @Before
    fun installMaps() = installLauncherApp("com.example.maps", "Maps")

    /**
     * Replacement rather than input, so a prefilled field is overwritten instead of appended to.
     */
    private fun type(field: String, text: String) = compose.onNodeWithTag("schedule_$field").performTextReplacement(text)

    /** Protects Maps, then "+" on Rules opens the editor for it. */
    private fun openNewSchedule() {
        runBlocking { apps.setAppProtected("com.example.maps", true) }
        launch()
        openTab("Apps")
        await("Maps")
        openTab("Rules")
        // The empty-list message confirms that no schedule exists before the editor opens.
        await("No schedules yet.")
        compose.onNodeWithContentDescription("Add schedule").performClick()
        await("New Schedule")
    }

    private fun openStoredSchedule() {
        runBlocking { rules.addRule(stored) }
        launch()
        openTab("Rules")
        await("Maps")
    }

    @Test
    fun addWithNothingProtectedOpensAppsAndTheRulesTabThenShowsRules() {
        launch()
        openTab("Rules")
        // With nothing protected, Add leads to the Apps screen instead of the editor.
        compose.onNodeWithContentDescription("Add schedule").performClick()
        await("Protected Apps")
        compose.onNodeWithTag("protect_com.example.maps").performClick()
        assertStored(setOf("com.example.maps"), apps.protectedPackages)
        openTab("Rules")
        await("Protection Schedules")
        // After protecting, picking the Rules tab shows Rules again, not the Apps page that Add
        // opened.
        compose.onNodeWithText("Protected Apps").assertDoesNotExist()
    }

    @Test
    fun listsStoredScheduleTogglesAndDeletesAfterConfirmation() {
        openStoredSchedule()
        await("2030-01-08 12:00 – 2030-01-08 18:00")
        // onNode fails unless exactly one node matches, so the schedule's enable switch must be
        // the only toggleable node.
        compose.onNode(isToggleable()).performClick()
        assertStored(listOf(false), rules.observeRules().map { list -> list.map { it.enabled } })

        compose.onNodeWithContentDescription("Delete schedule").performClick()
        await("Delete schedule?")
        // The confirmation dialog alone changes nothing: the rule stays stored until Delete is
        // pressed.
        assertEquals(1, runBlocking { rules.getAllRules() }.size)
        click("Delete")
        assertStored(emptyList(), rules.observeRules())
        await("No schedules yet.")
    }

    @Test
    fun editOpensPrefilledAndUpdatesTheSchedule() {
        openStoredSchedule()
        compose.onNodeWithContentDescription("Edit schedule").performClick()
        await("Edit Schedule")
        // The prefilled start uses the same format as the list.
        compose.onNodeWithTag("schedule_start").assert(hasText("2030-01-08 12:00"))
        type("end", "2030-01-08 20:00")
        click("Save")
        // Only the end changed; pairing it with the id also proves the edit kept the stored id
        // instead of adding a new rule.
        assertStored(
            listOf(stored.id to LocalDateTime.parse("2030-01-08T20:00")),
            rules.observeRules().map { list -> list.map { it.id to it.endDateTime } }
        )
    }

    @Test
    fun addSavesNewSchedule() {
        openNewSchedule()
        type("start", "2030-01-08 12:00")
        type("end", "2030-01-08 18:00")
        click("Save")
        await("2030-01-08 12:00 – 2030-01-08 18:00")
        val saved = runBlocking { rules.getAllRules() }.single()
        // All fields but the id and timestamps must equal the stored rule, so the editor saves
        // Maps, enabled and the typed times exactly.
        assertEquals(stored.copy(id = saved.id, createdAt = saved.createdAt, updatedAt = saved.updatedAt), saved)
    }

    @Test
    fun editorRejectsMissingAndReversedTimesWithTheValidatorsMessage() {
        openNewSchedule()
        // With both fields empty the first error is the missing start, matching the validator's
        // order since the package is already chosen.
        click("Save")
        await("Start date and time must be specified.")
        type("start", "2030-01-08 18:00")
        type("end", "2030-01-08 12:00")
        click("Save")
        await("End time must be after start time.")
        // Neither rejected save stores a rule.
        assertEquals(emptyList<Any>(), runBlocking { rules.getAllRules() })
    }
}
