package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * A peer's preset name and picture URL; empty when unknown.
 */
@Serializable
data class MeetingPeerMetadata(
    val presetName: String = "",
    val picture: String = "",
)
