package com.jalnelin.app.domain.rules

import com.jalnelin.app.domain.model.rules.ProtectionRule
import java.time.LocalDateTime

/**
 * Evaluator для проверки активности правил защиты
 */
object ProtectionRuleEvaluator {

    /**
     * Проверить, активно ли правило в данный момент
     * @param rule Правило для проверки
     * @param currentTime Текущее время
     * @return true, если текущее время находится в периоде [startDateTime; endDateTime)
     */
    fun isActive(rule: ProtectionRule, currentTime: LocalDateTime): Boolean {
        // A disabled rule is never active, whatever its period.
        if (!rule.enabled) {
            return false
        }

        val start = rule.startDateTime
        val end = rule.endDateTime

        // Проверяем, что период валиден
        if (start.isAfter(end) || start.isEqual(end)) {
            // Невалидный период - правило не активно
            return false
        }

        // Start is inclusive and end exclusive: with start 10:00 and end 12:00, a current time of
        // 10:00 is active and 12:00 is not.
        val pastOrPresentStart = !currentTime.isBefore(start)
        val beforeEnd = currentTime.isBefore(end)

        return pastOrPresentStart && beforeEnd
    }

    /**
     * Проверить, активно ли хотя бы одно правило из списка
     */
    fun isAnyActive(rules: Collection<ProtectionRule>, currentTime: LocalDateTime): Boolean {
        // An empty collection gives false.
        return rules.any { isActive(it, currentTime) }
    }

    /**
     * Валидация корректности периода
     * @return ValidationResult.Valid если валидно, иначе ValidationResult.Error с сообщением об ошибке
     */
    fun validateSchedule(
        startDateTime: LocalDateTime?,
        endDateTime: LocalDateTime?,
        packageName: String?
    ): ValidationResult {
        // Checks run in order, so only the first error is reported: a blank package wins even when
        // both times are missing.
        if (packageName.isNullOrBlank()) {
            return ValidationResult.Error("Application must be selected.")
        }

        if (startDateTime == null) {
            return ValidationResult.Error("Start date and time must be specified.")
        }

        if (endDateTime == null) {
            return ValidationResult.Error("End date and time must be specified.")
        }

        // Дата окончания не позже даты начала - ЗАПРЕЩЕНО
        if (!startDateTime.isBefore(endDateTime)) {
            // Equal start and end is rejected too, matching isActive, where such a period is never
            // active.
            return ValidationResult.Error("End time must be after start time.")
        }

        return ValidationResult.Valid
    }

    sealed class ValidationResult {
        data object Valid : ValidationResult()
        data class Error(val message: String) : ValidationResult()
    }
}
