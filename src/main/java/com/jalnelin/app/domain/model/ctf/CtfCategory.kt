/*
 * Fixed set of the six categories a challenge can be filed under.
 */
package com.jalnelin.app.domain.model.ctf

enum class CtfCategory {
    ENCODING,
    FORENSICS,
    LINUX,
    NETWORKING,
    WEB,
    AI
}
