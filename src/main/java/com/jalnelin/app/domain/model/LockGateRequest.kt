package com.jalnelin.app.domain.model

/**
 * Represents a request to enforce a LockGate gate on an app.
 */
data class LockGateRequest(
    val packageName: String,
    val timestamp: Long = System.currentTimeMillis(),
)
