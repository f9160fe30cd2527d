/*
 * Lets SettingsViewModel serve as a (Boolean) -> Unit callback that forwards each flag to
 * setVibrationEnabled.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.settings.SettingsViewModel

class VibrationEnabledHandler(private val receiver: SettingsViewModel) :
    Function1<Boolean, Unit> {
  override operator fun invoke(enabled: Boolean): Unit = receiver.setVibrationEnabled(enabled)
}
