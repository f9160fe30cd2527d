/*
 * Lets SettingsViewModel serve as an (Int) -> Unit callback, passing the minutes unchanged to
 * setUnlockDuration.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.settings.SettingsViewModel

class UnlockDurationHandler(
  private val receiver: SettingsViewModel) :
    Function1<Int, Unit> {
  override operator fun invoke(minutes: Int): Unit = receiver.setUnlockDuration(minutes)
}
