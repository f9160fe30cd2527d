/*
 * Pairs each coding challenge language with a display label and the asset path of its built-in
 * JSON pack, looked up case-insensitively by constant name.
 */
package com.jalnelin.app.domain.model.coding

enum class CodingChallengeType(val displayName: String, val assetFileName: String) {
    PYTHON("Python DSA", "ctf/packs/builtin/python_dsa_ctf.json"),
    JAVA("Java DSA", "ctf/packs/builtin/java_dsa_ctf.json"),
    SQL("SQL", "ctf/packs/builtin/sql_ctf.json");

    companion object {
        /**
         * Matches the constant name rather than displayName, so "sql" returns SQL while "Python
         * DSA" returns null.
         */
        fun fromString(value: String): CodingChallengeType? =
            values().find { it.name.equals(value, ignoreCase = true) }
    }
}
