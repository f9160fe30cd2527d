package com.jalnelin.app.domain.model.coding

/**
 * How a coding challenge is posed:
 *
 *  - [PREDICT_OUTPUT] predict what the code outputs
 *  - [FIND_BUG]       find the bug in the code
 *  - [IMPLEMENT]      write the code
 *
 * Unknown JSON values fall back to [PREDICT_OUTPUT].
 */
enum class CodingMode(val jsonValue: String) {
    /**
     * Changing a jsonValue changes which JSON text maps to that mode.
     */
    PREDICT_OUTPUT("predict_output"),
    FIND_BUG("find_bug"),
    IMPLEMENT("implement");

    companion object {
        /**
         * Case is ignored, so "FIND_BUG" and "Find_Bug" both give FIND_BUG.
         */
        fun fromJson(value: String): CodingMode =
            values().firstOrNull { it.jsonValue.equals(value, ignoreCase = true) }
                ?: PREDICT_OUTPUT
    }
}
