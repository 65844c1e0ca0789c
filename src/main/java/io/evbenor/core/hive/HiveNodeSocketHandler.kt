package io.evbenor.core.hive

import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import kotlinx.serialization.json.JsonObject
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import okio.ByteString.Companion.encodeUtf8
import socket.room.BroadcastMessage

/**
 * The media room side of the socket-service (hive) path: joining the media room, completing the
 * join, the room's media broadcasts and room broadcast messages. Transports, producers and
 * consumers go through [HiveSFUSocketHandler].
 *
 * Client to server:
 * - JOIN_ROOM (media) `PeerJoinRequest{display_name, rejoining}`, a requestResponse; any reply
 *   with a payload (may be empty) counts as joined;
 * - SELF_JOIN_COMPLETE (media), a requestResponse with no payload, answered with
 *   `PeerJoinCompleteResponse`;
 * - BROADCAST_MESSAGE (room) `socket.room.BroadcastMessage{type, payload}`, payload being UTF-8
 *   JSON object text, sent without waiting for a reply.
 *
 * Server to client: the media broadcasts named in [subscribeToBroadcasts], and BROADCAST_MESSAGE
 * with the message another peer sent.
 */
internal class HiveNodeSocketHandler(private val socketService: ISockratesSocketService) {

    /**
     * Throws when the server gives no answer.
     */
    suspend fun joinRoom(displayName: String, rejoining: Boolean) {
        // rejoining is passed through to the server as given.
        val request = PeerJoinRequest(display_name = displayName, rejoining = rejoining)
        // Only the null check matters here. The reply's content is not read, so an empty payload
        // still counts as joined. A null reply throws and ends the caller's join flow.
        socketService.requestResponse(MediaEvent.JOIN_ROOM.id, request.encode())
            ?: throw IllegalStateException("no response to media JOIN_ROOM")
    }

    /**
     * Returns null when the server gives no answer.
     */
    suspend fun completeJoinRoom(): PeerJoinCompleteResponse? {
        // The request has no body, so the payload is null.
        val response = socketService.requestResponse(MediaEvent.SELF_JOIN_COMPLETE.id, null)
            ?: return null
        // Throws if the reply bytes are not a valid PeerJoinCompleteResponse.
        return PeerJoinCompleteResponse.ADAPTER.decode(response)
    }

    /**
     * Subscribes each listener to its event. The payloads are the media.edge broadcast messages
     * (PeerJoinBroadcastResponse, PeerProducerCreate/Toggle/CloseBroadcastResponse,
     * SelectedPeersResponse, SelectedPeersDiffResponse, PeerLeaveBroadcastResponse,
     * GlobalPeerPinningBroadcastResponse, MediaRoomTerminationBroadcastResponse) and
     * socket.room.BroadcastMessage.
     */
    fun subscribeToBroadcasts(
        onPeerJoined: SocketServiceEventListener,
        onPeerProducerCreateBroadcast: SocketServiceEventListener,
        onPeerProducerToggleBroadcast: SocketServiceEventListener,
        onSelectedPeers: SocketServiceEventListener,
        onSelectedPeersDiff: SocketServiceEventListener,
        onPeerLeftBroadcast: SocketServiceEventListener,
        onPeerProducerCloseBroadcast: SocketServiceEventListener,
        onGlobalPeerPinningBroadcast: SocketServiceEventListener,
        onBroadcastMessage: SocketServiceEventListener,
        onMediaRoomTerminated: SocketServiceEventListener,
    ) {
        // All of these are media-namespace ids except BROADCAST_MESSAGE, which is a room event. A
        // listener must decode the payload type matching its event.
        socketService.subscribe(MediaEvent.PEER_JOINED_BROADCAST.id, onPeerJoined)
        socketService.subscribe(MediaEvent.PEER_PRODUCER_CREATE_BROADCAST.id, onPeerProducerCreateBroadcast)
        socketService.subscribe(MediaEvent.PEER_PRODUCER_TOGGLE_BROADCAST.id, onPeerProducerToggleBroadcast)
        socketService.subscribe(MediaEvent.SELECTED_PEER.id, onSelectedPeers)
        socketService.subscribe(MediaEvent.SELECTED_PEER_DIFF.id, onSelectedPeersDiff)
        socketService.subscribe(MediaEvent.PEER_LEAVE_BROADCAST.id, onPeerLeftBroadcast)
        socketService.subscribe(MediaEvent.PEER_PRODUCER_CLOSE_BROADCAST.id, onPeerProducerCloseBroadcast)
        socketService.subscribe(MediaEvent.GLOBAL_PEER_PIN_BROADCAST.id, onGlobalPeerPinningBroadcast)
        // Carries socket.room.BroadcastMessage, the same message broadcastMessage sends, here sent
        // by another peer.
        socketService.subscribe(RoomEvent.BROADCAST_MESSAGE.id, onBroadcastMessage)
        socketService.subscribe(MediaEvent.MEDIA_ROOM_TERMINATION_BROADCAST.id, onMediaRoomTerminated)
    }

    /**
     * The payload must be a JSON object. The type string is sent unchanged for receivers to tell
     * messages apart.
     */
    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        // JsonObject.toString gives the JSON text, and encodeUtf8 turns it into the bytes the
        // payload field holds.
        val message = BroadcastMessage(type = type, payload = payload.toString().encodeUtf8())
        // Uses send rather than requestResponse, so no delivery confirmation reaches the caller.
        socketService.send(RoomEvent.BROADCAST_MESSAGE.id, message.encode())
    }
}
