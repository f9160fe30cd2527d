package com.jalnelin.app.presentation.lock

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "LockGateActivity"

// STUB: replaced by the real activity
class LockGateActivity : androidx.activity.ComponentActivity()
