/*
 * Wraps a SettingsViewModel as a no-argument function value that calls checkAccessibilityStatus on
 * each invoke.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.settings.SettingsViewModel

class AccessibilityCheckHandler(
  private val receiver: SettingsViewModel) : Function0<Unit> {
  override operator fun invoke() = receiver.checkAccessibilityStatus()
}
