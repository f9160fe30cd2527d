package com.jalnelin.app.domain.ctf

import com.jalnelin.app.domain.model.ctf.CtfChallenge

/**
 * Pure validation object for CTF flag submissions.
 * Contains no dependencies on Android framework.
 */
object CtfValidator {

    /**
     * Required prefix for all CTF flags.
     */
    const val FLAG_PREFIX = "RJDSF{"

    /**
     * Required suffix for all CTF flags.
     */
    const val FLAG_SUFFIX = "}"

    /**
     * Result of flag validation.
     */
    sealed class ValidationResult {
        object Success : ValidationResult()
        data class InvalidFormat(val reason: String) : ValidationResult()
        object IncorrectFlag : ValidationResult()
    }

    /**
     * Validates a submitted flag against the expected challenge flag.
     * Pure function with no side effects.
     *
     * @param challenge The challenge being solved
     * @param rawSubmission The user's flag submission (may contain whitespace)
     * @return [ValidationResult] indicating success, format error, or incorrect flag
     */
    fun validateFlag(challenge: CtfChallenge, rawSubmission: String): ValidationResult {
        // Only leading and trailing whitespace is removed. Spaces inside the braces stay and count
        // against the match.
        val cleaned = rawSubmission.trim()

        // The prefix is checked first, so input that is wrong at both ends reports the prefix
        // message.
        if (!cleaned.startsWith(FLAG_PREFIX)) {
            return ValidationResult.InvalidFormat("Flag must start with '$FLAG_PREFIX'")
        }

        if (!cleaned.endsWith(FLAG_SUFFIX)) {
            return ValidationResult.InvalidFormat("Flag must end with '$FLAG_SUFFIX'")
        }

        val content = cleaned
            .removePrefix(FLAG_PREFIX)
            .removeSuffix(FLAG_SUFFIX)

        // "RJDSF{}" passes both checks but is reported here as a format error rather than an
        // incorrect flag.
        if (content.isEmpty()) {
            return ValidationResult.InvalidFormat("Flag content cannot be empty")
        }

        // The whole trimmed string, prefix and suffix included, must equal challenge.flag exactly,
        // with case counted.
        return if (cleaned == challenge.flag) {
            ValidationResult.Success
        } else {
            ValidationResult.IncorrectFlag
        }
    }

    /**
     * Calculates final score after hint penalties.
     *
     * @param baseXp The base XP reward for the challenge
     * @param hintsUsedCount Number of hints used (1st = 75%, 2nd = 50%, 3rd+ = 50%)
     * @return The final score after penalties
     */
    fun calculateScore(baseXp: Int, hintsUsedCount: Int): Int {
        // Any count other than 0 or 1, including a negative one, gets 50%. Results truncate toward
        // zero: baseXp 150 yields 150, then 112 from 112.5, then 75.
        return when (hintsUsedCount) {
            0 -> baseXp
            1 -> (baseXp * 0.75).toInt()
            else -> (baseXp * 0.50).toInt()
        }
    }
}
