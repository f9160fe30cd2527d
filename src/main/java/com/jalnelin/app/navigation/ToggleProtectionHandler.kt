/*
 * Adapts ProtectedAppsViewModel to a (String) -> Unit callback, and each package name it receives
 * goes to onToggleProtection.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.apps.ProtectedAppsViewModel

class ToggleProtectionHandler(
  private val receiver: ProtectedAppsViewModel) :
    Function1<String, Unit> {
  override operator fun invoke(packageName: String): Unit =
      receiver.onToggleProtection(packageName)
}
