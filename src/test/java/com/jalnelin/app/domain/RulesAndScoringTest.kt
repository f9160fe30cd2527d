/*
 * Checks three pure domain functions with fixed inputs: ProtectionRuleEvaluator's half-open
 * schedule window, the order of its validateSchedule errors, and CtfValidator's score after hints.
 * No Android runtime or stored state is involved, so each assertion traces straight to one call.
 */
package com.jalnelin.app.domain

import com.jalnelin.app.domain.ctf.CtfValidator
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.domain.rules.ProtectionRuleEvaluator
import com.jalnelin.app.domain.rules.ProtectionRuleEvaluator.ValidationResult
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesAndScoringTest {
    private val ten = LocalDateTime.of(2026, 12, 16, 10, 0)
    private val noon = ten.plusHours(2)
    /**
     * The rule spans two hours, from ten to noon of the same day, and is enabled unless a test
     * copies it with enabled = false.
     */
    private val rule = ProtectionRule(id = "r", packageName = "com.example.maps", startDateTime = ten, endDateTime = noon)

    @Test
    fun aScheduleIsActiveFromItsStartUpToButNotAtItsEnd() {
        assertTrue(ProtectionRuleEvaluator.isActive(rule, ten))
        assertTrue(ProtectionRuleEvaluator.isActive(rule, noon.minusNanos(1)))
        assertFalse(ProtectionRuleEvaluator.isActive(rule, noon))
        assertFalse(ProtectionRuleEvaluator.isActive(rule, ten.minusMinutes(1)))
        assertFalse(ProtectionRuleEvaluator.isActive(rule.copy(enabled = false), ten))
        // A zero-length window, where start equals end, is never active because that instant is
        // both the start and the excluded end.
        assertFalse(ProtectionRuleEvaluator.isActive(rule.copy(endDateTime = ten), ten))
        // One enabled rule inside its window is enough; the disabled copy ahead of it in the list
        // does not stop isAnyActive.
        assertTrue(ProtectionRuleEvaluator.isAnyActive(listOf(rule.copy(enabled = false), rule), ten))
    }

    @Test
    fun scheduleValidationReportsTheFirstProblem() {
        fun message(start: LocalDateTime?, end: LocalDateTime?, pkg: String?) =
            (ProtectionRuleEvaluator.validateSchedule(start, end, pkg) as? ValidationResult.Error)?.message
        assertEquals("Application must be selected.", message(null, null, " "))
        assertEquals("Start date and time must be specified.", message(null, noon, "p"))
        assertEquals("End date and time must be specified.", message(ten, null, "p"))
        // Equal start and end fail this check, so the end must be strictly later than the start.
        assertEquals("End time must be after start time.", message(noon, noon, "p"))
        assertEquals(ValidationResult.Valid, ProtectionRuleEvaluator.validateSchedule(ten, noon, "p"))
    }

    @Test
    fun hintsCutTheScore() {
        // With base 150, one hint gives 112, two give 75, and three hints still give 75.
        assertEquals(listOf(150, 112, 75, 75), (0..3).map { CtfValidator.calculateScore(150, it) })
    }
}
