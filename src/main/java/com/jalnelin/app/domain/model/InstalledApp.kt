package com.jalnelin.app.domain.model

import android.graphics.drawable.Drawable

/**
 * A domain model for an installed app and its protection status.
 */
data class InstalledApp(
    val packageName: String,
    val appName: String,
    val isProtected: Boolean,
    val isSystemApp: Boolean = false,
    val versionName: String? = null,
    val icon: Drawable? = null,
)
