package com.jalnelin.app.navigation

import com.jalnelin.app.data.local.SettingsDataStore
import com.jalnelin.app.domain.model.coding.ChallengeMode
import com.jalnelin.app.domain.model.coding.CodingChallengeType

/**
 * Helper para guardar la configuración del onboarding completo.
 */
suspend fun saveOnboardingSettings(
    settingsDataStore: SettingsDataStore,
    mode: ChallengeMode,
    codingType: CodingChallengeType?
) {
    // Guardar modo de desafío
    settingsDataStore.setChallengeMode(mode)
    
    // Si hay un tipo de desafío de código, guardarlo también
    if (codingType != null) {
        // A null type leaves any stored coding type as it is; first launch is marked done only
        // after the earlier writes return.
        settingsDataStore.setCodingChallengeType(codingType)
    }
    
    // Marcar onboarding como completado
    settingsDataStore.setFirstLaunchDone()
}
