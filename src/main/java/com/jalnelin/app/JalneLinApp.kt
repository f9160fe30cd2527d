/*
 * Root composable that wraps the app's navigation graph in the default Material theme.
 */
package com.jalnelin.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.jalnelin.app.navigation.AppNavigation

/** The app's root: Material theme around the main navigation. */
@Composable
fun JalneLinApp() {
    MaterialTheme {
        AppNavigation()
    }
}
