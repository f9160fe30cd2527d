/*
 * Exposes ProtectedAppsViewModel.refresh as a no-argument function value, called once per invoke.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.apps.ProtectedAppsViewModel

class RefreshProtectedAppsHandler(
  private val receiver: ProtectedAppsViewModel) : Function0<Unit> {
  override operator fun invoke() = receiver.refresh()
}
