package com.jalnelin.app.domain.model

/**
 * The app currently in the foreground and whether it is protected.
 */
data class ForegroundProtectionState(
    val packageName: String = "",
    val isProtected: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
)
