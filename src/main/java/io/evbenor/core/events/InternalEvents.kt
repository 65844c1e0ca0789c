package io.evbenor.core.events

import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

/**
 * Events the controllers send one another through the container's internal emitter. Every member
 * has an empty default body, so a listener overrides only what it handles.
 */
internal interface InternalEvents {
    /**
     * Sent with RoomJoinedModelNotifier. BaseStageController is one listener.
     */
    fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    /**
     * Because the bodies are empty defaults, an event that no listener overrides does nothing and
     * raises no error.
     */
    fun connectToRoomNode() {}

    fun disconnectFromRoomNode() {}

    fun connectMedia() {}

    fun disconnectMedia() {}

    fun createProducers() {}

    fun closeProducers() {}
}
