/*
 * Holds one packet's endpoints, protocol and summary text, with details defaulting to empty.
 */
package com.jalnelin.app.domain.model.ctf

data class NetworkPacket(
    val id: Int,
    val source: String,
    val destination: String,
    val protocol: String,
    val info: String,
    val details: String = ""
)
