/*
 * Adapts ProtectedAppsViewModel to a (String) -> Unit callback, passing each query text to
 * onSearchQueryChange.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.presentation.apps.ProtectedAppsViewModel

class SearchQueryChangeHandler(
  private val receiver: ProtectedAppsViewModel) :
    Function1<String, Unit> {
  override operator fun invoke(query: String): Unit = receiver.onSearchQueryChange(query)
}
