package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * A peer's stage status as the room node reports it.
 */
@Serializable
enum class WebSocketStageStatus {
    /**
     * Decoded by entry name, so renaming an entry stops it matching the room node's value.
     */
    OFF_STAGE,
    ON_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    REQUESTED_TO_JOIN_STAGE,
}
