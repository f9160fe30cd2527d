package com.jalnelin.app.presentation.lock

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "LockGateActivity"
