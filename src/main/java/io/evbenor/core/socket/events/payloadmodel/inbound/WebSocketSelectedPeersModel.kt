package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel

/**
 * The peers the media server selected: those heard in the audio mix, and those that must be
 * shown.
 */
data class WebSocketSelectedPeersModel(
    val audioPeers: List<String>,
    val compulsoryPeers: List<String>?,
) : BasePayloadModel()
