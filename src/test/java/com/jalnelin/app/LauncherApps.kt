package com.jalnelin.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Adds an app with a launcher activity to Robolectric's package manager. */
fun installLauncherApp(pkg: String, label: String) {
    val activity = ActivityInfo().apply {
        packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    }
    val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
    pm.addOrUpdateActivity(activity)
    pm.addIntentFilterForActivity(
        ComponentName(pkg, activity.name),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
}
