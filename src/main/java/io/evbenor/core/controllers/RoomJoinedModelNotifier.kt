/*
 * Acts as a function over InternalEvents: each listener passed in receives, through onRoomJoined,
 * the join-room model captured at construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.InternalEvents
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

internal class RoomJoinedModelNotifier(val oldSocketJoinRoomModel: WebSocketJoinRoomModel) : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) {
        it.onRoomJoined(oldSocketJoinRoomModel)
    }
}
