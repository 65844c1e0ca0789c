/*
 * Tracks which peers in a room are recorders by using room-node socket events, and turns changes
 * in that set into the recording callbacks inherited from RecordingController. Joins come from
 * peer-joined events and from the peer list delivered when the local user joins the room; leaves
 * come from peer-left events. Work for each event is launched on the shared scope.
 * onRecordingPeerJoined fires only when the set goes from empty to one entry, and
 * onRecordingPeerLeft only when a removal empties it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.InternalEvents
import io.evbenor.core.network.IApiClient
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordingRoomNodeController(
    apiClient: IApiClient,
    canRecord: Boolean,
    private val socket: IRoomNodeSocketService,
    scope: CoroutineScope,
) : RecordingController(apiClient, canRecord, scope), InternalEvents {
    /**
     * Holds the IDs of recorder peers currently present; because it is a set, repeated join
     * notices for one peer count once.
     */
    internal var recordingPeerIds: MutableSet<String> = mutableSetOf()

    override fun setupEvents() {
        socket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // launch returns at once, so the listener does not wait for the update to
                    // finish.
                    scope.launch {
                        val peer = event.payload as WebSocketMeetingPeerUser
                        updateRecordingParticipant(peer)
                    }
                }
            },
        )

        socket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    scope.launch {
                        val peer = event.payload as WebSocketPeerLeftModel
                        // remove returns false for IDs not in the set, so a non-recorder leaving
                        // never triggers the callback. Example: with {a, b}, a leaving leaves {b}
                        // and nothing fires; b leaving then empties the set and
                        // onRecordingPeerLeft runs.
                        if (recordingPeerIds.remove(peer.id) && recordingPeerIds.isEmpty()) {
                            onRecordingPeerLeft()
                        }
                    }
                }
            },
        )
    }

    /**
     * Peers without the recorder flag are ignored; a recorder already in the set returns early, so
     * no second joined callback fires for it.
     */
    internal fun updateRecordingParticipant(peer: WebSocketMeetingPeerUser) {
        if (peer.flags.recorder) {
            if (recordingPeerIds.contains(peer.id)) return
            recordingPeerIds.add(peer.id)
            if (recordingPeerIds.size == 1) onRecordingPeerJoined()
        }
    }

    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Runs the InternalEvents implementation of onRoomJoined, then scans the peers already in
        // the room so that recorders present before the local join are counted.
        super<InternalEvents>.onRoomJoined(webSocketJoinRoomModel)
        scope.launch {
            webSocketJoinRoomModel.peers.forEach { peer -> updateRecordingParticipant(peer) }
        }
    }
}
