package com.jalnelin.app.presentation.lock

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.model.coding.ChallengeMode

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "LockGateActivity"

/**
 * Shown by LockGateManager over a protected app. It shows the CTF room or the coding challenge,
 * as the settings choose; Back leaves for the home screen, and only a solve lets the app through.
 */
class LockGateActivity : ComponentActivity() {

    private val targetPackage: String by lazy { intent.getStringExtra("extra_target_package_name").orEmpty() }
    private val lockGateManager by lazy { AppContainer.getLockGateManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "Gate opened for $targetPackage")
        // Back never returns to the protected app, solved or not: it goes Home and closes the gate.
        onBackPressedDispatcher.addCallback(this) {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        val settings = AppContainer.getSettingsDataStore(this)
        val mode = settings.getChallengeModeSync()
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (mode == ChallengeMode.CODING) {
                        val factory = CodingChallengeViewModel.Factory(
                            targetPackage, settings.getCodingChallengeTypeSync(),
                            AppContainer.getCodingChallengeRepository(this), lockGateManager
                        )
                        CodingChallengeScreen(viewModel(factory = factory), onClose = ::finish)
                    } else {
                        val factory = LockGateViewModel.Factory(
                            targetPackage, AppContainer.getCtfChallengeRepository(this), lockGateManager
                        )
                        CtfRoomScreen(viewModel(factory = factory), onClose = ::finish)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lockGateManager.onGateResumed(targetPackage)
    }

    override fun onStop() {
        super.onStop()
        // Once the gate is off screen, the next event for the app may open it again.
        lockGateManager.onGateDismissed(targetPackage)
    }
}
