/*
 * Holds a challenge's sandbox content (files, packets, web pages, starting directory) plus boolean
 * flags that switch tool panels on, all off by default.
 */
package com.jalnelin.app.domain.model.ctf

data class CtfEnvironment(
    val files: List<VirtualFile> = emptyList(),
    val packets: List<NetworkPacket> = emptyList(),
    val webPages: List<WebPage> = emptyList(),
    val terminalInitialDir: String = "/home/ctf",
    // Feature flags
    val hasTerminal: Boolean = false,
    val hasDecoder: Boolean = false,
    val hasFiles: Boolean = false,
    val hasNetwork: Boolean = false,
    val hasWeb: Boolean = false
)
