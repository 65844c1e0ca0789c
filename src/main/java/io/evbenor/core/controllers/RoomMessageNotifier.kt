/*
 * Acts as a function over DyteSelfEventsListener: each listener passed in receives the broadcast's
 * type and the payload map captured at construction, unchanged.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

import socket.room.BroadcastMessage

internal class RoomMessageNotifier(val broadcastMessage: BroadcastMessage, val broadcastPayloadMap: Map<String, Any?>) : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) {
        it.onRoomMessage(broadcastMessage.type, broadcastPayloadMap)
    }
}
