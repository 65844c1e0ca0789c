package io.evbenor.core.controllers

/**
 * Receives the room-node socket's state changes that EventController passes on
 * (DyteEventType.OnMeetingStateChanged): "connect", "disconnect", "error", "reconnect",
 * "reconnect_attempt", "ping", "pong", "message".
 */
internal interface IConnectionController {
    /**
     * State names arrive as the plain strings listed above, not as an enum.
     */
    fun onSocketStateChanged(state: String)
}
