package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * The room's state from GET_ROOM_STATE: its uuid and its active plugins.
 */
@Serializable
data class RoomState(
    val roomUUID: String = "",
    val plugins: List<RoomStatePlugin> = emptyList(),
)

/**
 * An active plugin of the room and who enabled it.
 */
@Serializable
data class RoomStatePlugin(
    val id: String,
    val enabledBy: String? = null,
)
