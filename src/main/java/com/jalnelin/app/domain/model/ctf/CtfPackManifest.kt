/*
 * Metadata describing a challenge pack: identity, pack and schema versions, release date, count
 * and category names.
 */
package com.jalnelin.app.domain.model.ctf

data class CtfPackManifest(
    val packId: String,
    val packVersion: Int,
    val schemaVersion: Int,
    val releaseDate: String,
    val challengeCount: Int,
    val categories: List<String>
)
