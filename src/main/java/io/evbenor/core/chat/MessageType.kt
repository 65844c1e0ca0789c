package io.evbenor.core.chat

/**
 * Chat message kinds as numbered on the wire: [type] is the `type`/`payload_type` value sent to
 * and read from the room node and the socket service (0 text, 1 image, 2 file).
 */
internal enum class MessageType(val type: Int) {
    /**
     * Peers read these numbers; a new kind needs a new number, not a reused one.
     */
    TEXT(0),
    IMAGE(1),
    FILE(2),
}
