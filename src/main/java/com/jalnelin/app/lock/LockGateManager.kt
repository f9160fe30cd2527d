package com.jalnelin.app.lock

private const val TAG = "LockGateManager"

/**
 * The value is in milliseconds, hence 10_000 for ten seconds.
 */
private const val TIMER_WARNING_BEFORE_MS = 10_000L // 10 секунд предупреждение до конца
