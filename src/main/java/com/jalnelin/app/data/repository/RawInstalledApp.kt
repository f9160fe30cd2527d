package com.jalnelin.app.data.repository

import android.graphics.drawable.Drawable

/**
 * Visible only in this file; versionName and icon may be null.
 */
private data class RawInstalledApp(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean,
    val versionName: String?,
    val icon: Drawable?
)
