/*
 * Handles an inbound socket event by connecting media production and then, when needed, telling
 * the room node to unmute the local user's audio.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

internal class MediaConnectListener(private val controller: RoomNodeController) : SocketMessageEventListener {
    override suspend fun onMessageEvent(event: InboundMeetingEvent) {
        controller.connectToMediaProduction()
        // The unmute message is sent only after connecting, and only when self audio is enabled
        // and the meeting is not hive.
        if (controller.controllerContainer.selfController.self.audioEnabled && !controller.controllerContainer.metaController.getIsHive()) {
            controller.controllerContainer.roomNodeSocketService
                .sendMessage(OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null)
        }
    }
}
