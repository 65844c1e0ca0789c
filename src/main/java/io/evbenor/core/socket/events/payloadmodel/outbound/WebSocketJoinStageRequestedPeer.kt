package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * A peer with a pending request to join the stage, as listed in the JOIN_ROOM reply.
 */
@Serializable
data class WebSocketJoinStageRequestedPeer(
    val id: String,
)
