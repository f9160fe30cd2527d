package com.jalnelin.app.domain.model.rules

import java.time.LocalDateTime

/**
 * Data class модель правила защиты приложения
 */
data class ProtectionRule(
    val id: String,                     // Уникальный идентификатор
    val packageName: String,            // Package name приложения
    val enabled: Boolean = true,        // Включено ли правило
    val startDateTime: LocalDateTime,   // Дата и время начала защиты (включительно)
    val endDateTime: LocalDateTime,     // Дата и время окончания защиты (НЕ включительно)
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
