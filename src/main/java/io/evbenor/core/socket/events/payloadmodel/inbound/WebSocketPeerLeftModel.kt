package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Names a peer by id: the payload of PEER_LEFT and of the stage events about another peer.
 */
@Serializable
data class WebSocketPeerLeftModel(
    val id: String,
) : BasePayloadModel()
