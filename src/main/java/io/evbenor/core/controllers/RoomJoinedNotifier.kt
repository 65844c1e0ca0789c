package io.evbenor.core.controllers

import io.evbenor.core.events.InternalEvents

/**
 * Forwards the controller's joinRoomModel to each internal-events listener on invocation.
 */
internal class RoomJoinedNotifier(private val controller: RoomNodeController) : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) {
        it.onRoomJoined(controller.joinRoomModel)
    }
}
