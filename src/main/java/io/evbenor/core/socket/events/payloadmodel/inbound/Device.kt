package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * The client's operating system, sent with JOIN_ROOM.
 */
@Serializable
data class Device(
    val osName: String,
    val osVersion: String,
)
