/*
 * Serializable payload wrapping one RoomState; if the field is absent when decoding, a
 * default-constructed RoomState is used.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketRoomStateModel(
    val roomState: RoomState = RoomState()
) : BasePayloadModel()
