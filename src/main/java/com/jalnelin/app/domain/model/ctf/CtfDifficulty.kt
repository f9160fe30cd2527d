/*
 * Three difficulty levels, declared from easiest to hardest, so ordinal order follows difficulty.
 */
package com.jalnelin.app.domain.model.ctf

enum class CtfDifficulty {
    EASY,
    MEDIUM,
    HARD
}
