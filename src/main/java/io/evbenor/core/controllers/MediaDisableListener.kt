/*
 * Handles an inbound socket event by turning off the local user's audio and then video; the event
 * payload is not read.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

internal class MediaDisableListener(private val controller: RoomNodeController) : SocketMessageEventListener {
    override suspend fun onMessageEvent(event: InboundMeetingEvent) {
        controller.controllerContainer.selfController.disableAudio()
        controller.controllerContainer.selfController.disableVideo()
    }
}
