// Host stand-in for the meeting backend: room changes that both protocols see (joins and leaves,
// waiting room, kicks, recording, live stream), each sent to the room's peers on the socket service
// and on the room node.
package meetingserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerLeaveBroadcastResponse
import okio.ByteString.Companion.toByteString
import socket.chat.SendChatMessageToRoomResponse
import socket.livestreaming.LiveStreamingEvent
import socket.polls.UpdatePollResponse
import socket.preset.UpdatePeersPresetResponse
import socket.recording.RecordingEvent
import socket.room.RoomPeerCountResponse

/**
 * The room changes shared by the REST API, the socket service and the room node. Every method takes
 * [ServerState.lock] itself.
 */
internal class RoomEvents(private val server: MeetingServer) {
    private val state get() = server.state

    // Peers

    /**
     * Whether [peer] must wait in the waiting room: its preset waits until a host accepts it, or
     * until a host is in the room, and it has not been let in yet.
     */
    fun mustWait(peer: Peer): Boolean {
        val room = peer.room
        if (peer.userId in room.admitted) return false
        return when (peer.preset.waitingRoomType) {
            "ON_HOST_ACCEPT" -> true
            "ON_HOST_ENTRY" -> room.hosts().isEmpty()
            else -> false
        }
    }

    /**
     * Puts [peer] in the room, or in the waiting room; returns whether it waits. Joining peers on
     * the socket-service path are announced when their media join completes, room-node peers here.
     */
    fun join(peer: Peer): Boolean = synchronized(state.lock) {
        val room = peer.room
        if (peer.joined) return false
        room.peers[peer.peerId] = peer
        if (mustWait(peer)) {
            if (!peer.waitlisted) {
                peer.waitlisted = true
                server.socketService.waitlistChanged(room)
            }
            return true
        }
        peer.waitlisted = false
        peer.joined = true
        if (!room.settings.useHive) {
            room.rnPush(room.others(peer), "PEER_JOINED", RoomNodeJson.peer(peer))
        }
        peerCountChanged(room)
        // A recording already running, as the socket service tells it (the room node lists the
        // recorder among the peers).
        room.recording?.let { recording ->
            val event = if (recording.paused) RoomIds.RECORDING_PAUSED else RoomIds.RECORDING_STARTED
            peer.ss?.send(event, null, RecordingEvent().encode())
        }
        if (peer.isHost) {
            // A host lets in those who waited for a host to be present.
            room.waitlistedPeers.filter { it.preset.waitingRoomType == "ON_HOST_ENTRY" }.forEach { admit(room, it.userId) }
        }
        false
    }

    /** Announces [peer], with its producers, to the others that completed their media join. */
    fun announceMediaJoin(peer: Peer) = synchronized(state.lock) {
        val room = peer.room
        val response = PeerJoinBroadcastResponse(participant = SocketServiceProto.roomParticipant(peer))
        room.ssSend(room.others(peer).filter { it.mediaJoined }, MediaIds.PEER_JOINED_BROADCAST, response.encode())
    }

    /** Takes [peer] out of the room and tells the others; a peer already gone is left alone. */
    fun leave(peer: Peer) = synchronized(state.lock) {
        val room = peer.room
        if (room.peers[peer.peerId] !== peer) return
        room.peers.remove(peer.peerId)
        val wasWaiting = peer.waitlisted
        peer.waitlisted = false
        if (!peer.joined) {
            if (wasWaiting) server.socketService.waitlistChanged(room)
            return
        }
        peer.joined = false
        peer.mediaJoined = false
        val others = room.joinedPeers
        // The consumers of its producers go with it.
        others.forEach { other ->
            val gone = other.consumers.values.filter { it.producerPeerId == peer.peerId }
            gone.forEach { other.consumers.remove(it.id) }
            if (!room.settings.useHive) gone.forEach { other.rn?.push("CLOSE_CONSUMER", buildJsonObject { put("id", it.id) }) }
            other.consumedPeers.remove(peer.peerId)
        }
        if (room.settings.useHive) {
            room.ssSend(others, MediaIds.PEER_LEAVE_BROADCAST, PeerLeaveBroadcastResponse(participant_id = peer.peerId).encode())
        } else {
            room.rnPush(others, "PEER_LEFT", buildJsonObject { put("id", peer.peerId) })
        }
        val requested = peer.stage == Stage.REQUESTED
        peer.stage = Stage.OFF
        if (requested) server.socketService.stageRequestsChanged(room)
        peer.producers.clear()
        peer.consumers.clear()
        peer.transports.clear()
        peer.consumedPeers.clear()
        if (room.pinnedPeerId == peer.peerId) room.pinnedPeerId = null
        peerCountChanged(room)
    }

    /** A connection of [peer] closed: it leaves when that was its only or its main connection. */
    fun linkClosed(peer: Peer, socketService: Boolean) = synchronized(state.lock) {
        if (socketService) peer.ss = null else peer.rn = null
        val main = socketService == peer.room.settings.useHive
        if (main || (peer.ss == null && peer.rn == null)) leave(peer)
    }

    /** The viewer count (joined peers) to every socket-service peer. */
    private fun peerCountChanged(room: Room) {
        room.ssSend(room.joinedPeers, RoomIds.ROOM_PEER_COUNT, RoomPeerCountResponse(count = room.joinedPeers.size.toLong()).encode())
    }

    // Chat, polls and plugins, on both protocols

    /** A room chat message to every peer, the sender too. */
    fun chatToRoom(room: Room, entry: ChatEntry) = synchronized(state.lock) {
        room.messages.add(entry)
        room.rnPush(room.joinedPeers, "ON_CHAT_MESSAGE", RoomNodeProtocol.chatJson(entry))
        room.ssSend(room.joinedPeers, FeatureIds.SEND_MESSAGE_TO_ROOM, SendChatMessageToRoomResponse(message = entry.toProto()).encode())
    }

    /** A new or voted poll to every peer, the creator or voter too. */
    fun pollChanged(room: Room, poll: PollEntry, created: Boolean) = synchronized(state.lock) {
        room.rnPush(room.joinedPeers, "ON_POLL", RoomNodeProtocol.pollJson(poll))
        val event = if (created) FeatureIds.CREATE_POLL else FeatureIds.UPDATE_POLL
        room.ssSend(room.joinedPeers, event, UpdatePollResponse(poll = SocketServiceProto.pollProto(poll)).encode())
    }

    /**
     * A plugin turned on or off in the room (on when it is in [Room.plugins]), to every peer; on the
     * socket service the requester's copy carries the message id of its [request].
     */
    fun pluginToggled(room: Room, pluginId: String, request: SsRequest?) = synchronized(state.lock) {
        val enabledBy = room.plugins[pluginId]
        val roomNode = buildJsonObject { put("id", pluginId); enabledBy?.let { put("enabledBy", it) } }
        room.rnPush(room.joinedPeers, if (enabledBy != null) "PLUGIN_ENABLED" else "PLUGIN_DISABLED", roomNode)
        val event = if (enabledBy != null) FeatureIds.ADD_PLUGIN else FeatureIds.REMOVE_PLUGIN
        val bytes = buildJsonObject { put("pluginId", pluginId); enabledBy?.let { put("enabledBy", it) } }.toString().encodeToByteArray()
        room.joinedPeers.forEach { it.ss?.send(event, if (it === request?.peer) request.id else null, bytes) }
    }

    // Waiting room

    /** Lets [participantId] in: its waiting peers are told and join again. */
    fun admit(room: Room, participantId: String) = synchronized(state.lock) {
        room.admitted.add(participantId)
        val waiting = room.waitlistedPeers.filter { it.userId == participantId }
        waiting.forEach { it.waitlisted = false }
        room.ssSend(waiting, RoomIds.WAITING_ROOM_REQUEST_ACCEPTED, ByteArray(0))
        if (waiting.isNotEmpty()) server.socketService.waitlistChanged(room)
    }

    /**
     * Turns [participantId] away: its waiting peers are told and leave the room (joining again puts
     * it back in the waiting room).
     */
    fun refuse(room: Room, participantId: String) = synchronized(state.lock) {
        val waiting = room.waitlistedPeers.filter { it.userId == participantId }
        room.ssSend(waiting, RoomIds.WAITING_ROOM_REQUEST_REJECTED, ByteArray(0))
        waiting.forEach { leave(it) }
    }

    // Host controls

    /**
     * Removes [peer] from the meeting: KICK on the socket-service path, KICKED on the room node;
     * the others see it leave.
     */
    fun kick(peer: Peer) = synchronized(state.lock) {
        if (peer.room.settings.useHive) peer.ss?.send(RoomIds.KICK, null, ByteArray(0)) else peer.rn?.push("KICKED", null)
        leave(peer)
    }

    /** Ends the meeting for everyone in [room]: KICK_ALL, or KICKED on the room node. */
    fun kickAll(room: Room) = synchronized(state.lock) {
        val peers = room.joinedPeers
        if (room.settings.useHive) room.ssSend(peers, RoomIds.KICK_ALL, ByteArray(0)) else room.rnPush(peers, "KICKED", null)
        peers.forEach { leave(it) }
    }

    /**
     * Pins [peerId] for the whole room, or clears the pin (null): socket-service peers get
     * GLOBAL_PEER_PIN_BROADCAST (no payload when cleared), room-node peers a `pinPeer` ROOM_MESSAGE.
     */
    fun pin(room: Room, peerId: String?) = synchronized(state.lock) {
        room.pinnedPeerId = peerId
        val payload = peerId?.let { GlobalPeerPinningBroadcastResponse(participant_id = it).encode() }
        room.ssSend(room.joinedPeers, MediaIds.GLOBAL_PEER_PIN_BROADCAST, payload)
        room.rnPush(room.joinedPeers, "ROOM_MESSAGE", buildJsonObject {
            put("roomMessageType", "pinPeer")
            put("pinnedPeerId", peerId)
        })
    }

    /**
     * Sends [rooms] [participantId]'s public chat rights under [preset], the part of a preset the
     * client applies while in the room.
     */
    fun presetChanged(participantId: String, preset: Preset, rooms: Collection<Room>) = synchronized(state.lock) {
        val update = UpdatePeersPresetResponse(
            update_peers_presets = listOf(
                UpdatePeersPresetResponse.PeerPresetUpdate(
                    user_ids = participantId,
                    patch = UpdatePeersPresetResponse.PresetPatch(
                        chat = UpdatePeersPresetResponse.ChatPatch(
                            public_ = UpdatePeersPresetResponse.PublicChatPermissions(
                                can_send = preset.publicChat, text = preset.publicChat, files = preset.publicChat,
                            ),
                        ),
                    ),
                ),
            ),
        ).encode()
        rooms.forEach { it.ssSend(it.joinedPeers, PresetIds.UPDATE_USER_PRESET, update) }
    }

    // Recording

    /**
     * Starts a recording: socket-service peers get RECORDING_STARTED, room-node peers see the
     * recorder join. Returns its id, or null when one is running already.
     */
    fun startRecording(room: Room): String? = synchronized(state.lock) {
        if (room.recording != null) return null
        // A recording here is two made-up ids and a paused flag. The recorder id is pushed to
        // room-node peers as a joined peer but is never added to room.peers, and no media is
        // captured.
        val recording = RecordingEntry(state.newId("recording"), state.newId("recorder"))
        room.recording = recording
        room.ssSend(room.joinedPeers, RoomIds.RECORDING_STARTED, RecordingEvent().encode())
        room.rnPush(room.joinedPeers, "PEER_JOINED", RoomNodeJson.recorder(recording))
        recording.id
    }

    /** Pauses or resumes the recording [id]; false when it is not the running one. */
    fun pauseRecording(room: Room, id: String, pause: Boolean): Boolean = synchronized(state.lock) {
        val recording = room.recording?.takeIf { it.id == id } ?: return false
        recording.paused = pause
        val event = if (pause) RoomIds.RECORDING_PAUSED else RoomIds.RECORDING_STARTED
        room.ssSend(room.joinedPeers, event, RecordingEvent().encode())
        true
    }

    /** Stops the recording [id]: RECORDING_STOPPED, and the recorder leaves the room node. */
    fun stopRecording(room: Room, id: String): Boolean = synchronized(state.lock) {
        val recording = room.recording?.takeIf { it.id == id } ?: return false
        room.recording = null
        room.ssSend(room.joinedPeers, RoomIds.RECORDING_STOPPED, RecordingEvent().encode())
        room.rnPush(room.joinedPeers, "PEER_LEFT", buildJsonObject { put("id", recording.recorderPeerId) })
        true
    }

    // Live stream

    /** Starts a live stream and sends STARTED with its playback URL; null when one runs already. */
    fun startLiveStream(room: Room): LiveStreamEntry? = synchronized(state.lock) {
        if (room.liveStream != null) return null
        val id = state.newId("livestream")
        // Only the entry and the STARTED event are made: no media is streamed to this playback
        // URL, unlike a real live stream.
        val stream = LiveStreamEntry(id, "${server.apiBaseUrl}/live/${room.key}/$id/index.m3u8")
        room.liveStream = stream
        room.ssSend(room.joinedPeers, RoomIds.STARTED, LiveStreamingEvent(playback_url = stream.url).encode())
        stream
    }

    /** Stops the live stream and sends STOPPED; null when none runs. */
    fun stopLiveStream(room: Room): LiveStreamEntry? = synchronized(state.lock) {
        val stream = room.liveStream ?: return null
        room.liveStream = null
        room.ssSend(room.joinedPeers, RoomIds.STOPPED, LiveStreamingEvent(playback_url = stream.url).encode())
        stream
    }
}

/** The room-node JSON forms of peers. */
internal object RoomNodeJson {
    fun peer(peer: Peer): JsonObject = buildJsonObject {
        put("id", peer.peerId)
        put("userId", peer.userId)
        put("name", peer.displayName)
        put("audioEnabled", peer.audioEnabled)
        put("videoEnabled", peer.videoEnabled)
        put("screenShareEnabled", peer.screenShareEnabled)
        put("roomJoined", peer.joined)
        putJsonObject("flags") {
            put("recorder", peer.preset.recorderType != "NONE")
            put("hiddenParticipant", peer.preset.hidden)
        }
        put("activeConnection", true)
        putJsonObject("metadata") {
            put("presetName", peer.preset.name)
            put("picture", peer.participant.picture ?: "")
        }
        put("stageStatus", peer.stage.roomNode)
    }

    /** The recorder of a running recording, as the room node lists it among the peers. */
    fun recorder(recording: RecordingEntry): JsonObject = buildJsonObject {
        put("id", recording.recorderPeerId)
        put("userId", recording.recorderPeerId)
        put("name", "Recorder")
        put("roomJoined", true)
        putJsonObject("flags") {
            put("recorder", true)
            put("hiddenParticipant", true)
        }
        putJsonObject("metadata") { put("presetName", "recorder") }
    }
}

/** Bytes as an okio ByteString for Wire fields. */
internal fun ByteArray.bytes() = toByteString()
