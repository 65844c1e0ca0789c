package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * Flags of a peer; a recorder peer is the meeting's recording bot.
 */
@Serializable
data class MeetingPeerFlags(
    val recorder: Boolean = false,
    val hiddenParticipant: Boolean = false,
)
