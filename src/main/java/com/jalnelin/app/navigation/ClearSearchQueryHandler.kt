/*
 * Exposes ProtectedAppsViewModel.clearSearchQuery as a no-argument function value, called once per
 * invoke.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.apps.ProtectedAppsViewModel

class ClearSearchQueryHandler(
  private val receiver: ProtectedAppsViewModel) : Function0<Unit> {
  override operator fun invoke() = receiver.clearSearchQuery()
}
