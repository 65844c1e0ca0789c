/*
 * Follows recording state through the socket-service channel. Three listeners, one per recording
 * room event, turn broadcasts into the inherited started, stopped and paused callbacks. They are
 * only created as fields, so none of them fires until setupEvents registers them. Each listener
 * decodes the payload as a RecordingEvent when one is present, but the callback runs whether or
 * not a payload arrived.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.CoroutineScope
import socket.recording.RecordingEvent

internal class RecordingSocketServiceController(
    apiClient: IApiClient,
    canRecord: Boolean,
    private val socket: ISockratesSocketService,
    scope: CoroutineScope,
) : RecordingController(apiClient, canRecord, scope) {
    private val onRecordingStartedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // An Error thrown by decoding or by the callback is logged here instead of escaping
            // onEvent; an Error during decoding means onRecordingPeerJoined is skipped for that
            // broadcast.
            try {
                payload?.let { bytes -> RecordingEvent.ADAPTER.decode(bytes) }
                onRecordingPeerJoined()
            } catch (e: Error) {
                DyteLogger.error("RecordingController: Error in recording started broadcast $e")
            }
        }
    }

    /**
     * Stopped broadcasts map to onRecordingPeerLeft, the same callback the room-node controller
     * calls when its last recorder leaves.
     */
    private val onRecordingStoppedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            try {
                payload?.let { bytes -> RecordingEvent.ADAPTER.decode(bytes) }
                onRecordingPeerLeft()
            } catch (e: Error) {
                DyteLogger.error("RecordingController: Error in recording stopped broadcast $e")
            }
        }
    }

    /**
     * Paused broadcasts call onRecordingPaused, with the same handling of null payloads and Errors
     * as the two listeners above.
     */
    private val onRecordingPausedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            try {
                payload?.let { bytes -> RecordingEvent.ADAPTER.decode(bytes) }
                onRecordingPaused()
            } catch (e: Error) {
                DyteLogger.error("RecordingController: Error in recording paused broadcast $e")
            }
        }
    }

    override fun setupEvents() {
        // Subscribe to recording lifecycle events
        socket.subscribe(SocketServiceUtils.RoomEvent.RECORDING_STARTED.id, onRecordingStartedBroadcast)
        socket.subscribe(SocketServiceUtils.RoomEvent.RECORDING_STOPPED.id, onRecordingStoppedBroadcast)
        socket.subscribe(SocketServiceUtils.RoomEvent.RECORDING_PAUSED.id, onRecordingPausedBroadcast)
    }
}
