/*
 * Describes a timed unlock of one package, tied to a challenge, measured against an
 * elapsed-milliseconds clock.
 */
package com.jalnelin.app.domain.model.ctf

data class TemporaryUnlock(
    val packageName: String,
    val unlockedAtElapsedMs: Long,
    val durationMs: Long = DEFAULT_UNLOCK_DURATION_MS,
    val challengeId: String
) {
    val expiresAtElapsedMs: Long
        get() = unlockedAtElapsedMs + durationMs

    /**
     * The bound is inclusive: unlocked at 1,000 with the default duration, the unlock is expired
     * at 901,000.
     */
    fun isExpired(currentElapsedMs: Long): Boolean =
        currentElapsedMs >= expiresAtElapsedMs

    companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
         */
        const val DEFAULT_UNLOCK_DURATION_MS = 15L * 60 * 1000
    }
}
