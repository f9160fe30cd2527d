/*
 * Lets a SettingsViewModel stand in as a (ChallengeMode) -> Unit callback, and each invoke passes
 * the mode straight to setChallengeMode.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.presentation.settings.SettingsViewModel

class ChallengeModeHandler(private val receiver: SettingsViewModel) : Function1<ChallengeMode,
    Unit> {
  override operator fun invoke(mode: ChallengeMode): Unit =
      receiver.setChallengeMode(mode)
}
