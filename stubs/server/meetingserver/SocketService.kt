// Host stand-in for the meeting backend: the socket service at wss://socket-edge.<baseDomain>/ws,
// binary message.v1.SocketMessage frames for the room, chat, channels, polls, plugins, stage, waiting
// room and the socket-service media path.
package meetingserver

import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.server.websocket.DefaultWebSocketServerSession
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import message.v1.SocketMessage
import socket.chat.ChannelMember
import socket.chat.ChatChannel
import socket.chat.ChatMessage
import socket.chat.CreateChatChannelRequest
import socket.chat.GetChatChannelMembersResponse
import socket.chat.GetChatChannelRequest
import socket.chat.GetChatChannelResponse
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.SendChatMessageToChannelRequest
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse
import socket.chat.UpdateChatChannelRequest
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.VotePollRequest
import socket.room.BroadcastMessage
import socket.room.GetRoomStageStateResponse
import socket.room.GetWaitingRoomRequestsResponse
import socket.room.JoinRoomRequest
import socket.room.PeerInfoResponse
import socket.room.PeerStatusUpdate
import socket.room.RoomInfoResponse
import socket.room.WaitingRoomDecisionRequest

/** Room event ids: the slug itself. */
internal object RoomIds {
    const val JOIN_ROOM = 3
    const val GET_ROOM_INFO = 5
    const val STARTED = 8
    const val STOPPED = 9
    const val GET_STAGE_PEERS = 11
    const val GET_STAGE_REQUESTS = 12
    const val REQUEST_STAGE_ACCESS = 13
    const val CANCEL_STAGE_REQUEST = 14
    const val GRANT_STAGE_REQUEST = 15
    const val DENY_STAGE_REQUEST = 16
    const val ROOM_PEER_COUNT = 17
    const val JOIN_STAGE = 18
    const val LEAVE_STAGE = 19
    const val BROADCAST_MESSAGE = 29
    const val KICK = 30
    const val KICK_ALL = 31
    const val GET_WAITING_ROOM_REQUESTS = 33
    const val ACCEPT_WAITING_ROOM_REQUESTS = 34
    const val WAITING_ROOM_REQUEST_ACCEPTED = 35
    const val DENY_WAITING_ROOM_REQUESTS = 36
    const val WAITING_ROOM_REQUEST_REJECTED = 37
    const val PEER_STAGE_STATUS_UPDATE = 38
    const val RECORDING_STARTED = 40
    const val RECORDING_STOPPED = 41
    const val RECORDING_PAUSED = 42
    const val GET_ROOM_STAGE_STATE = 43
}

/** Preset event ids: `(5 shl 16) + slug`. */
internal object PresetIds {
    const val UPDATE_USER_PRESET = (5 shl 16) + 1
}

/** Chat (`1 shl 16`), channel (`2 shl 16`), poll (`3 shl 16`) and plugin (`4 shl 16`) event ids. */
internal object FeatureIds {
    const val GET_MESSAGES = (1 shl 16) + 0
    const val GET_PAGINATED_MESSAGES = (1 shl 16) + 1
    const val SEND_MESSAGE_TO_ROOM = (1 shl 16) + 2
    const val SEND_MESSAGE_TO_PEERS = (1 shl 16) + 3
    const val SEND_MESSAGE_TO_CHANNEL = (1 shl 16) + 4
    const val GET_ALL_CHAT_CHANNELS = (1 shl 16) + 5

    const val CREATE_CHAT_CHANNEL = (2 shl 16) + 0
    const val UPDATE_CHAT_CHANNEL = (2 shl 16) + 1
    const val GET_CHANNEL_MEMBERS = (2 shl 16) + 2

    const val CREATE_POLL = (3 shl 16) + 0
    const val UPDATE_POLL = (3 shl 16) + 1
    const val GET_POLLS = (3 shl 16) + 2
    const val VOTE_POLL = (3 shl 16) + 3

    const val ADD_PLUGIN = (4 shl 16) + 0
    const val REMOVE_PLUGIN = (4 shl 16) + 1
    const val GET_ACTIVE_PLUGINS = (4 shl 16) + 2
    const val CUSTOM_PLUGIN_EVENT_TO_ROOM = (4 shl 16) + 3
    const val CUSTOM_PLUGIN_EVENT_TO_PEERS = (4 shl 16) + 4
    const val ENABLE_PLUGIN_FOR_ROOM = (4 shl 16) + 5
    const val ENABLE_PLUGIN_FOR_PEERS = (4 shl 16) + 6
    const val DISABLE_PLUGIN_FOR_ROOM = (4 shl 16) + 7
    const val DISABLE_PLUGIN_FOR_PEERS = (4 shl 16) + 8
    const val STORE_INSERT_KEYS = (4 shl 16) + 9
    const val STORE_GET_KEYS = (4 shl 16) + 10
    const val STORE_DELETE_KEYS = (4 shl 16) + 11
    const val STORE_DELETE = (4 shl 16) + 12
}

/** Media event ids: `0x01000000 or slug`. */
internal object MediaIds {
    private const val BASE = 1 shl 24
    const val CREATE_WEBRTC_TRANSPORT = BASE or 1
    const val PRODUCE = BASE or 2
    const val CONSUME = BASE or 3
    const val TOGGLE_PRODUCER = BASE or 4
    const val TOGGLE_CONSUMER = BASE or 5
    const val CLOSE_PRODUCER = BASE or 6
    const val CLOSE_CONSUMER = BASE or 7
    const val JOIN_ROOM = BASE or 0x10
    const val LEAVE_ROOM = BASE or 0x11
    const val SELECTED_PEER = BASE or 0x12
    const val GLOBAL_PIN_PEER = BASE or 0x13
    const val SELF_JOIN_COMPLETE = BASE or 0x14
    const val PEER_JOINED_BROADCAST = BASE or 0x19
    const val PEER_LEAVE_BROADCAST = BASE or 0x1a
    const val PEER_PRODUCER_CREATE_BROADCAST = BASE or 0x1b
    const val PEER_PRODUCER_TOGGLE_BROADCAST = BASE or 0x1c
    const val PEER_PRODUCER_CLOSE_BROADCAST = BASE or 0x1d
    const val GLOBAL_PEER_PIN_BROADCAST = BASE or 0x1e
    const val RENEGOTIATE_SESSION_DESCRIPTION = BASE or 50
    const val KICK_PEER = BASE or 90
    const val KICK_ALL = BASE or 91
    const val HOST_CONTROL_PEER = BASE or 93
}

/** One frame a peer sent: [reply] answers it with its own message id. */
internal class SsRequest(val peer: Peer, val event: Int, val id: String?, val payload: ByteArray?) {
    val room: Room get() = peer.room
    val bytes: ByteArray get() = payload ?: ByteArray(0)

    fun reply(payload: ByteArray?) = peer.ss?.send(event, id, payload ?: ByteArray(0))
}

/**
 * One WebSocket connection of the socket service. The query names the room (`roomID`, or the
 * token's meetingId), the peer (`peerID`) and the participant (`authToken`); a bad token closes the
 * socket with 4001. Frames are handled one at a time in arrival order.
 */
internal class SocketServiceConnection(
    private val server: MeetingServer,
    private val session: DefaultWebSocketServerSession,
) : SocketServiceLink {
    private val queue = Channel<ByteArray>(Channel.UNLIMITED)

    suspend fun run() {
        val params = session.call.request.queryParameters
        val token = AuthTokens.payload(params["authToken"])
        val participant = token?.let { server.participant(it.participantId) }
        val roomKey = token?.meetingId ?: params["roomID"]?.takeIf { it.isNotEmpty() }
        val peerId = params["peerID"]?.takeIf { it.isNotEmpty() }
        if (participant == null || roomKey == null || peerId == null) {
            session.close(CloseReason(4001, "invalid auth token, room or peer"))
            return
        }
        val room = server.state.room(roomKey)
        val peer = synchronized(server.state.lock) {
            val peer = room.peers.getOrPut(peerId) { Peer(peerId, participant, server.presetOf(participant), room) }
            peer.ss?.close()
            peer.ss = this
            peer
        }
        val writer = session.launch {
            // A socket closed by the client ends the writing.
            runCatching { for (bytes in queue) session.send(Frame.Binary(true, bytes)) }
        }
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Binary) continue
                val message = try {
                    SocketMessage.ADAPTER.decode(frame.readBytes())
                } catch (e: Exception) {
                    continue
                }
                val request = SsRequest(peer, message.event, message.id, message.payload?.toByteArray())
                try {
                    server.socketService.handle(request)
                } catch (e: Exception) {
                    server.log("socket service: event ${message.event} of ${peer.peerId} failed: $e")
                }
            }
        } finally {
            queue.close()
            writer.join()
            if (peer.ss === this) server.events.linkClosed(peer, socketService = true)
        }
    }

    override fun send(event: Int, id: String?, payload: ByteArray?) {
        queue.trySend(SocketMessage(event = event, id = id, payload = payload?.bytes()).encode())
    }

    override fun close() {
        queue.close()
        session.launch { runCatching { session.close(CloseReason(CloseReason.Codes.NORMAL, "replaced")) } }
    }
}

/** The socket-service handlers; each runs under [ServerState.lock]. */
internal class SocketService(private val server: MeetingServer) {
    private val events get() = server.events
    private val media = SocketServiceMedia(server)

    fun handle(request: SsRequest) = synchronized(server.state.lock) {
        val handled = room(request) || chat(request) || channels(request) || polls(request) ||
            plugins(request) || stage(request) || waitingRoom(request) || media.handle(request)
        if (!handled) server.log("socket service: event ${request.event} of ${request.peer.peerId} is not served")
    }

    // Room

    private fun room(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            RoomIds.JOIN_ROOM -> {
                val join = JoinRoomRequest.ADAPTER.decode(request.bytes)
                join.peer?.display_name?.takeIf { it.isNotEmpty() }?.let { peer.displayName = it }
                val waits = events.join(peer)
                request.reply(PeerInfoResponse(peer = SocketServiceProto.peer(peer, waits)).encode())
            }
            RoomIds.GET_ROOM_INFO ->
                request.reply(RoomInfoResponse(room = RoomInfoResponse.Room(created_at = room.createdAt.epochSecond)).encode())
            RoomIds.BROADCAST_MESSAGE -> {
                val message = BroadcastMessage.ADAPTER.decode(request.bytes)
                room.ssSend(room.others(peer), RoomIds.BROADCAST_MESSAGE, message.encode())
            }
            else -> return false
        }
        return true
    }

    // Chat

    private fun now() = System.currentTimeMillis() / 1000

    /** Whether [peer] may read [entry]: room messages, its own private ones, its channels' ones. */
    private fun visible(room: Room, peer: Peer, entry: ChatEntry): Boolean = when {
        entry.channelId != null -> room.channels[entry.channelId]?.let { peer.userId in it.members } ?: false
        entry.targets != null -> peer.peerId in entry.targets || entry.userId == peer.userId
        else -> true
    }

    private fun chat(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            FeatureIds.GET_MESSAGES -> {
                val messages = room.messages.filter { it.channelId == null && visible(room, peer, it) }
                request.reply(GetChatMessagesResponse(messages = messages.map { it.toProto() }).encode())
            }
            FeatureIds.GET_PAGINATED_MESSAGES -> {
                val page = GetPaginatedChatMessageRoomRequest.ADAPTER.decode(request.bytes)
                // Timestamps in milliseconds are read as seconds, the unit of created_at.
                val at = if (page.timestamp > 100_000_000_000L) page.timestamp / 1000 else page.timestamp
                val candidates = room.messages.filter { it.channelId == page.channel_id && visible(room, peer, it) }
                val ordered = if (page.reversed) candidates.filter { it.time <= at }.reversed() else candidates.filter { it.time >= at }
                val taken = ordered.drop(page.offset).take(page.size)
                val next = ordered.size > page.offset + taken.size
                request.reply(GetPaginatedChatMessageRoomResponse(messages = taken.map { it.toProto() }, next = next).encode())
            }
            FeatureIds.SEND_MESSAGE_TO_ROOM -> {
                if (!peer.preset.publicChat) return true
                val send = SendChatMessageToRoomRequest.ADAPTER.decode(request.bytes)
                val entry = ChatEntry(send.type, send.message, peer.userId, peer.displayName, now())
                events.chatToRoom(room, entry)
            }
            FeatureIds.SEND_MESSAGE_TO_PEERS -> {
                if (!peer.preset.privateChat) return true
                val send = SendChatMessageToPeersRequest.ADAPTER.decode(request.bytes)
                val to = (room.joinedPeers.filter { it.userId in send.user_ids } + peer).distinct()
                val entry = ChatEntry(send.type, send.message, peer.userId, peer.displayName, now(), targets = to.map { it.peerId }.toSet())
                room.messages.add(entry)
                room.ssSend(to, FeatureIds.SEND_MESSAGE_TO_PEERS, SendChatMessageToPeersResponse(message = entry.toProto()).encode())
            }
            FeatureIds.SEND_MESSAGE_TO_CHANNEL -> {
                val send = SendChatMessageToChannelRequest.ADAPTER.decode(request.bytes)
                val channel = room.channels[send.chat_channel_id] ?: return true
                if (peer.userId !in channel.members) return true
                val entry = ChatEntry(
                    send.chat_message_type, send.chat_message_payload, peer.userId, peer.displayName, now(), channelId = channel.id,
                )
                room.messages.add(entry)
                channel.latest = entry
                val to = room.joinedPeers.filter { it.userId in channel.members }
                room.ssSend(to, FeatureIds.SEND_MESSAGE_TO_ROOM, SendChatMessageToRoomResponse(message = entry.toProto()).encode())
            }
            FeatureIds.GET_ALL_CHAT_CHANNELS -> {
                val channels = room.channels.values.filter { peer.userId in it.members || it.visibility == "public" }
                request.reply(GetChatChannelResponse(chat_channels = channels.map { channelProto(room, it, peer) }).encode())
            }
            else -> return false
        }
        return true
    }

    /** A channel as [viewer] sees it: its last message and how many messages others sent in it. */
    private fun channelProto(room: Room, channel: ChannelEntry, viewer: Peer?) = ChatChannel(
        chat_channel_id = channel.id,
        display_name = channel.displayName,
        display_picture_url = channel.pictureUrl,
        visibility = channel.visibility,
        is_direct_message = channel.isDirectMessage,
        target_user_ids = channel.members,
        latest_message_and_unread_count = ChatChannel.LatestMessageAndUnreadCount(
            message = channel.latest?.toProto(),
            unread_count = room.messages.count { it.channelId == channel.id && it.userId != viewer?.userId }.toLong(),
        ),
    )

    private fun channels(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            FeatureIds.CREATE_CHAT_CHANNEL -> {
                val create = CreateChatChannelRequest.ADAPTER.decode(request.bytes)
                val channel = ChannelEntry(
                    server.state.newId("channel"), create.display_name, create.display_picture_url, create.visibility,
                    create.is_direct_message, (create.target_user_ids + peer.userId).distinct(),
                )
                room.channels[channel.id] = channel
                request.reply(GetChatChannelResponse(chat_channels = listOf(channelProto(room, channel, peer))).encode())
                room.joinedPeers.filter { it.userId in channel.members }.forEach {
                    it.ss?.send(FeatureIds.CREATE_CHAT_CHANNEL, null, GetChatChannelResponse(chat_channels = listOf(channelProto(room, channel, it))).encode())
                }
            }
            FeatureIds.UPDATE_CHAT_CHANNEL -> {
                val update = UpdateChatChannelRequest.ADAPTER.decode(request.bytes)
                val channel = room.channels[update.chat_channel_id]
                if (channel == null || peer.userId !in channel.members) {
                    request.reply(GetChatChannelResponse().encode())
                    return true
                }
                val before = channel.members
                channel.displayName = update.display_name
                channel.members = update.target_user_ids.ifEmpty { channel.members }
                channel.pictureUrl = update.display_picture_url
                channel.visibility = update.visibility
                request.reply(GetChatChannelResponse(chat_channels = listOf(channelProto(room, channel, peer))).encode())
                room.joinedPeers.filter { it.userId in channel.members || it.userId in before }.forEach {
                    it.ss?.send(FeatureIds.UPDATE_CHAT_CHANNEL, null, GetChatChannelResponse(chat_channels = listOf(channelProto(room, channel, it))).encode())
                }
            }
            FeatureIds.GET_CHANNEL_MEMBERS -> {
                val channel = room.channels[GetChatChannelRequest.ADAPTER.decode(request.bytes).chat_channel_id]
                val members = channel?.members.orEmpty().map { userId ->
                    val participant = server.participant(userId)
                    ChannelMember(
                        id = userId,
                        name = participant?.name ?: room.joinedPeers.firstOrNull { it.userId == userId }?.displayName ?: userId,
                        picture = participant?.picture,
                        custom_participant_id = participant?.clientSpecificId,
                    )
                }
                request.reply(GetChatChannelMembersResponse(channel_members = members).encode())
            }
            else -> return false
        }
        return true
    }

    // Polls

    private fun polls(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            FeatureIds.CREATE_POLL -> {
                if (!peer.preset.pollsCanCreate) return true
                val create = NewPollRequest.ADAPTER.decode(request.bytes)
                val poll = PollEntry(
                    server.state.newId("poll"), create.question, create.anonymous, create.hide_votes, peer.displayName,
                    create.options.map { PollOptionEntry(it) },
                )
                room.polls[poll.id] = poll
                events.pollChanged(room, poll, created = true)
            }
            FeatureIds.VOTE_POLL -> {
                val vote = VotePollRequest.ADAPTER.decode(request.bytes)
                val poll = room.polls[vote.poll_id] ?: return true
                if (vote(peer, poll, vote.index)) events.pollChanged(room, poll, created = false)
            }
            FeatureIds.GET_POLLS ->
                request.reply(GetPollsResponse(polls = room.polls.values.map { SocketServiceProto.pollProto(it) }).encode())
            else -> return false
        }
        return true
    }

    /** Counts [peer]'s vote for option [index] once per poll; false when it does not count. */
    fun vote(peer: Peer, poll: PollEntry, index: Int): Boolean {
        if (!peer.preset.pollsCanVote) return false
        val option = poll.options.getOrNull(index) ?: return false
        if (poll.options.any { peer.userId in it.votes }) return false
        option.votes[peer.userId] = peer.peerId to peer.displayName
        return true
    }

    // Plugins (JSON payloads)

    private fun json(bytes: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.strings(key: String) =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    private fun bytesOf(json: JsonObject) = json.toString().encodeToByteArray()

    /**
     * Sends [payload] on [event] to [to]; the sender's copy carries its request's message id, as the
     * plugin page matches its answer by it.
     */
    private fun pluginSend(request: SsRequest, to: Collection<Peer>, payload: JsonObject) {
        val bytes = bytesOf(payload)
        to.forEach { it.ss?.send(request.event, if (it === request.peer) request.id else null, bytes) }
    }

    private fun plugins(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        if (request.event shr 16 != 4) return false
        val body = json(request.bytes)
        val pluginId = body.str("pluginId")
        when (request.event) {
            FeatureIds.GET_ACTIVE_PLUGINS -> {
                request.reply(bytesOf(buildJsonObject {
                    putJsonArray("plugins") {
                        room.plugins.forEach { (id, by) -> addJsonObject { put("pluginId", id); put("enabledBy", by) } }
                    }
                }))
                return true
            }
        }
        if (pluginId == null) return true
        when (request.event) {
            FeatureIds.ADD_PLUGIN -> {
                if (!peer.preset.pluginsCanStart) return true
                room.plugins.getOrPut(pluginId) { peer.peerId }
                events.pluginToggled(room, pluginId, request)
            }
            FeatureIds.REMOVE_PLUGIN -> {
                if (!peer.preset.pluginsCanClose || room.plugins.remove(pluginId) == null) return true
                events.pluginToggled(room, pluginId, request)
            }
            FeatureIds.CUSTOM_PLUGIN_EVENT_TO_ROOM ->
                pluginSend(request, room.joinedPeers, buildJsonObject { put("pluginId", pluginId); put("data", body["data"] ?: JsonNull) })
            FeatureIds.CUSTOM_PLUGIN_EVENT_TO_PEERS ->
                pluginSend(
                    request, (room.resolve(body.strings("peerIds")) + peer).distinct(),
                    buildJsonObject { put("pluginId", pluginId); put("data", body["data"] ?: JsonNull) },
                )
            FeatureIds.ENABLE_PLUGIN_FOR_ROOM ->
                pluginSend(request, room.joinedPeers, buildJsonObject { put("pluginId", pluginId); put("enabledBy", peer.peerId) })
            FeatureIds.ENABLE_PLUGIN_FOR_PEERS ->
                pluginSend(
                    request, (room.resolve(body.strings("peerIds")) + peer).distinct(),
                    buildJsonObject { put("pluginId", pluginId); put("enabledBy", peer.peerId) },
                )
            FeatureIds.DISABLE_PLUGIN_FOR_ROOM ->
                pluginSend(request, room.joinedPeers, buildJsonObject { put("pluginId", pluginId); put("disabledBy", peer.peerId) })
            FeatureIds.DISABLE_PLUGIN_FOR_PEERS ->
                pluginSend(
                    request, (room.resolve(body.strings("peerIds")) + peer).distinct(),
                    buildJsonObject { put("pluginId", pluginId); put("disabledBy", peer.peerId) },
                )
            FeatureIds.STORE_INSERT_KEYS, FeatureIds.STORE_GET_KEYS, FeatureIds.STORE_DELETE_KEYS, FeatureIds.STORE_DELETE ->
                store(request, pluginId, body)
        }
        return true
    }

    /**
     * Plugin stores: inserts and deletions go to the whole room, a read only to the reader, each
     * as `{pluginId, storeName, storeItems: [{key, payload}]}`.
     */
    private fun store(request: SsRequest, pluginId: String, body: JsonObject) {
        val room = request.room
        val storeName = body.str("storeName") ?: return
        val storeKey = "$pluginId/$storeName"
        fun items(entries: List<Pair<String, JsonElement?>>) = JsonArray(
            entries.map { (key, value) -> buildJsonObject { put("key", key); put("payload", value ?: JsonNull) } },
        )
        fun message(entries: List<Pair<String, JsonElement?>>) = buildJsonObject {
            put("pluginId", pluginId)
            put("storeName", storeName)
            put("storeItems", items(entries))
        }
        when (request.event) {
            FeatureIds.STORE_INSERT_KEYS -> {
                val store = room.stores.getOrPut(storeKey) { LinkedHashMap() }
                val inserted = (body["storeItems"] as? JsonArray).orEmpty().mapNotNull { item ->
                    val key = (item as? JsonObject)?.str("key") ?: return@mapNotNull null
                    key to item["payload"]
                }
                inserted.forEach { (key, value) -> store[key] = value }
                pluginSend(request, room.joinedPeers, message(inserted))
            }
            FeatureIds.STORE_GET_KEYS -> {
                val store = room.stores[storeKey].orEmpty()
                val keys = body.strings("keys").ifEmpty { store.keys.toList() }
                pluginSend(request, listOf(request.peer), message(keys.filter { it in store }.map { it to store[it] }))
            }
            FeatureIds.STORE_DELETE_KEYS -> {
                val store = room.stores[storeKey]
                val deleted = body.strings("keys").filter { store?.containsKey(it) == true }
                deleted.forEach { store?.remove(it) }
                pluginSend(request, room.joinedPeers, message(deleted.map { it to null }))
            }
            FeatureIds.STORE_DELETE -> {
                room.stores.remove(storeKey)
                pluginSend(request, room.joinedPeers, buildJsonObject { put("pluginId", pluginId); put("storeName", storeName) })
            }
        }
    }

    // Stage

    /** Sets [peers]' stage status and tells the room; hosts get the new request list when it changed. */
    fun setStage(room: Room, peers: Collection<Peer>, stage: Stage) {
        var requestsChanged = false
        peers.forEach { peer ->
            if (peer.stage == Stage.REQUESTED || stage == Stage.REQUESTED) requestsChanged = true
            peer.stage = stage
            val update = PeerStatusUpdate(peer_id = peer.peerId, stage_type = stage.proto).encode()
            room.ssSend(room.joinedPeers, RoomIds.PEER_STAGE_STATUS_UPDATE, update)
        }
        if (requestsChanged) stageRequestsChanged(room)
    }

    private fun stageRequests(room: Room) =
        GetStageRequestsResponse(stage_requests = room.joinedPeers.filter { it.stage == Stage.REQUESTED }.map { StageRequest(peer_id = it.peerId) })

    /** The pending stage requests to every host. */
    fun stageRequestsChanged(room: Room) {
        room.ssSend(room.hosts(), RoomIds.GET_STAGE_REQUESTS, stageRequests(room).encode())
    }

    /** The joined peers of [userIds]: the stage requests name peers by user id. */
    private fun stagePeers(room: Room, userIds: List<String>) = room.joinedPeers.filter { it.userId in userIds }

    private fun stage(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            RoomIds.GET_STAGE_REQUESTS -> request.reply(stageRequests(room).encode())
            // The client reads nothing of this answer: the peers on stage, in the request-list form.
            RoomIds.GET_STAGE_PEERS -> request.reply(
                GetStageRequestsResponse(stage_requests = room.joinedPeers.filter { it.stage == Stage.ON }.map { StageRequest(peer_id = it.peerId) }).encode(),
            )
            RoomIds.GET_ROOM_STAGE_STATE -> {
                val peers = room.joinedPeers
                request.reply(
                    GetRoomStageStateResponse(
                        on_stage_peer_ids = peers.filter { it.stage == Stage.ON }.map { it.userId },
                        approved_stage_peer_ids = peers.filter { it.stage == Stage.ACCEPTED }.map { it.userId },
                        request_stage_peer_ids = peers.filter { it.stage == Stage.REQUESTED }.map { it.userId },
                    ).encode(),
                )
            }
            RoomIds.REQUEST_STAGE_ACCESS -> if (peer.stage == Stage.OFF) setStage(room, listOf(peer), Stage.REQUESTED)
            RoomIds.CANCEL_STAGE_REQUEST -> if (peer.stage == Stage.REQUESTED) setStage(room, listOf(peer), Stage.OFF)
            // The targets hear the host's answer before the room hears their new status.
            RoomIds.GRANT_STAGE_REQUEST -> if (peer.isHost) {
                val targets = stagePeers(room, GrantStageAccessRequest.ADAPTER.decode(request.bytes).user_ids)
                room.ssSend(targets, RoomIds.GRANT_STAGE_REQUEST, ByteArray(0))
                setStage(room, targets, Stage.ACCEPTED)
            }
            RoomIds.DENY_STAGE_REQUEST -> if (peer.isHost) {
                val targets = stagePeers(room, DenyStageAccessRequest.ADAPTER.decode(request.bytes).user_ids)
                room.ssSend(targets, RoomIds.DENY_STAGE_REQUEST, ByteArray(0))
                setStage(room, targets, Stage.OFF)
            }
            RoomIds.JOIN_STAGE -> setStage(room, listOf(peer), Stage.ON)
            RoomIds.LEAVE_STAGE -> {
                val targets = stagePeers(room, LeaveStageRequest.ADAPTER.decode(request.bytes).user_ids)
                    .filter { it === peer || peer.isHost }
                setStage(room, targets, Stage.OFF)
            }
            else -> return false
        }
        return true
    }

    // Waiting room

    /** The hosts who may let peers in learn who waits now. */
    fun waitlistChanged(room: Room) {
        room.ssSend(room.hosts(), RoomIds.GET_WAITING_ROOM_REQUESTS, waitingRoomRequests(room))
    }

    private fun waitingRoomRequests(room: Room): ByteArray =
        GetWaitingRoomRequestsResponse(requests = room.waitlistedPeers.map { SocketServiceProto.peer(it, true) }).encode()

    private fun waitingRoom(request: SsRequest): Boolean {
        val room = request.room
        when (request.event) {
            RoomIds.GET_WAITING_ROOM_REQUESTS -> request.reply(waitingRoomRequests(room))
            RoomIds.ACCEPT_WAITING_ROOM_REQUESTS, RoomIds.DENY_WAITING_ROOM_REQUESTS -> {
                if (!request.peer.isHost) return true
                val ids = WaitingRoomDecisionRequest.ADAPTER.decode(request.bytes).peer_ids
                room.waitlistedPeers.filter { it.peerId in ids }.map { it.userId }.distinct().forEach {
                    if (request.event == RoomIds.ACCEPT_WAITING_ROOM_REQUESTS) events.admit(room, it) else events.refuse(room, it)
                }
            }
            else -> return false
        }
        return true
    }
}

/** A stored chat message in the socket-service form. */
internal fun ChatEntry.toProto() = ChatMessage(
    payload_type = type,
    payload = payload,
    user_id = userId,
    display_name = displayName,
    created_at = time,
    channel_id = channelId,
)

/** Protobuf forms of peers, producers and polls. */
internal object SocketServiceProto {
    fun peer(peer: Peer, waitlisted: Boolean) = socket.room.Peer(
        peer_id = peer.peerId,
        user_id = peer.userId,
        display_name = peer.displayName,
        waitlisted = waitlisted,
    )

    fun roomParticipant(peer: Peer) = media.edge.RoomParticipants(
        peer_id = peer.peerId,
        user_id = peer.userId,
        display_name = peer.displayName,
        producer_states = peer.producers.values.map { producerState(it) },
    )

    fun pollProto(poll: PollEntry) = Poll(
        poll_id = poll.id,
        question = poll.question,
        anonymous = poll.anonymous,
        hide_votes = poll.hideVotes,
        created_by = poll.createdBy,
        options = poll.options.map { option ->
            Poll.Option(
                text = option.text,
                count = option.votes.size.toLong(),
                votes = if (poll.anonymous) emptyList() else option.votes.map { (userId, vote) -> Poll.Vote(user_id = userId, name = vote.second) },
            )
        },
    )

    fun producerState(producer: Producer) = media.ProducerState(
        producer_id = producer.id,
        kind = if (producer.kind == "audio") media.ProducerKind.AUDIO else media.ProducerKind.VIDEO,
        pause = producer.paused,
        screen_share = producer.screenShare,
    )
}
