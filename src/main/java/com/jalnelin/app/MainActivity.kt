/*
 * Starts the app: enables edge-to-edge drawing, then hosts the JalneLinApp composable as the
 * activity's whole content.
 */
package com.jalnelin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            JalneLinApp()
        }
    }
}
