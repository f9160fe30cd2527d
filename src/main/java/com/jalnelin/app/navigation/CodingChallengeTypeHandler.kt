/*
 * Lets a SettingsViewModel serve as a (CodingChallengeType) -> Unit callback, passing each
 * received type unchanged to setCodingChallengeType.
 */
package com.jalnelin.app.navigation

import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.presentation.settings.SettingsViewModel

class CodingChallengeTypeHandler(
  private val receiver: SettingsViewModel) :
    Function1<CodingChallengeType, Unit> {
  override operator fun invoke(type: CodingChallengeType): Unit = receiver.setCodingChallengeType(type)
}
