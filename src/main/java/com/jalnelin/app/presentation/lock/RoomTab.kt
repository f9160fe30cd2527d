/*
 * Tools a room screen can show; loadChallenge defaults to HINTS when a room enables no tool.
 */
package com.jalnelin.app.presentation.lock

enum class RoomTab {
    FILES,
    TERMINAL,
    DECODER,
    NETWORK,
    WEB,
    HINTS
}
