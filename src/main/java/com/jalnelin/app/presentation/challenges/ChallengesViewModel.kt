/*
 * Exposes challenge data to the UI: a challenge count read once, and repository user stats held as
 * a StateFlow. Factory builds the view model with a given repository.
 */
package com.jalnelin.app.presentation.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalnelin.app.data.repository.CtfChallengeRepository
import com.jalnelin.app.domain.model.ctf.CtfUserStats
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class ChallengesViewModel(
    private val challengeRepository: CtfChallengeRepository,
) : ViewModel() {

    /**
     * Read once at construction, so later changes in the repository never update this value.
     */
    val totalChallenges: Int = challengeRepository.getAllChallenges().size

    val userStats: StateFlow<CtfUserStats> = challengeRepository.getUserStats()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = CtfUserStats(),
        )

    class Factory(
        private val challengeRepository: CtfChallengeRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChallengesViewModel(challengeRepository) as T
        }
    }
}
