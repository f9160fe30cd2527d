/*
 * Turns SettingsViewModel.setNotificationsEnabled into a (Boolean) -> Unit value, and the flag
 * passes through unchanged.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.settings.SettingsViewModel

class NotificationsEnabledHandler(
  private val receiver: SettingsViewModel) :
    Function1<Boolean, Unit> {
  override operator fun invoke(enabled: Boolean): Unit = receiver.setNotificationsEnabled(enabled)
}
