package io.evbenor.core.plugins.roomnode

import kotlinx.serialization.Serializable

/**
 * The room node's reply to ADD_ROOM_PLUGIN and REMOVE_ROOM_PLUGIN: `{"isSuccess": <bool>}`.
 */
@Serializable
internal data class RoomNodeSocketResponse(
    val isSuccess: Boolean,
)
