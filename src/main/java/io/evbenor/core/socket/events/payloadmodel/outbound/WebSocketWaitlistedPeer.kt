package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * A peer waiting in the waiting room, as listed in the JOIN_ROOM reply.
 */
@Serializable
data class WebSocketWaitlistedPeer(
    val id: String,
)
