// Host stand-in for the meeting backend: the room node, a socket.io server (netty-socketio) at the
// roomNodeLink the REST API gives, with the room-node requests ("send_message", JSON envelopes,
// acks) and pushes ("event://server-simple-message").
package meetingserver

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The socket.io event every room-node request travels on, and the one pushes travel on. */
private const val REQUEST_EVENT = "send_message"
private const val PUSH_EVENT = "event://server-simple-message"

/** A room-node connection: pushes are `{type, payload}` envelopes as one string argument. */
private class RoomNodeClientLink(private val client: SocketIOClient) : RoomNodeLink {
    override fun push(type: String, payload: JsonElement?) {
        client.sendEvent(PUSH_EVENT, RoomNodeProtocol.envelope(type, payload))
    }

    override fun disconnect() = client.disconnect()
}

/**
 * The room node on `127.0.0.1:[port]`, plain http with no path (socket.io reads a path as a
 * namespace). The handshake query names the room (`roomURL`), the peer (`peerId`) and the
 * participant (`authToken`); an unknown participant is refused.
 */
internal class RoomNode(private val server: MeetingServer) {
    val port: Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val protocol = RoomNodeProtocol(server)
    /** By socket.io session: the peer and its link. */
    private val sessions = java.util.concurrent.ConcurrentHashMap<java.util.UUID, Pair<Peer, RoomNodeLink>>()

    private val io = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = this@RoomNode.port
        setAuthorizationListener { handshake ->
            val token = AuthTokens.payload(handshake.getSingleUrlParam("authToken"))
            val known = token != null && server.participant(token.participantId) != null
            if (known && !handshake.getSingleUrlParam("peerId").isNullOrEmpty()) {
                AuthorizationResult.SUCCESSFUL_AUTHORIZATION
            } else {
                AuthorizationResult.FAILED_AUTHORIZATION
            }
        }
    })

    fun start() {
        io.addConnectListener { client -> connected(client) }
        io.addDisconnectListener { client ->
            sessions.remove(client.sessionId)?.let { (peer, link) ->
                val current = synchronized(server.state.lock) { peer.rn === link }
                if (current) server.events.linkClosed(peer, socketService = false)
            }
        }
        io.addEventListener(REQUEST_EVENT, String::class.java) { client, data, ack -> request(client, data, ack) }
        io.start()
    }

    fun stop() = io.stop()

    /** Registers [client]'s session once, whichever of its connect or its first request comes first. */
    @Synchronized
    private fun connected(client: SocketIOClient) {
        if (sessions.containsKey(client.sessionId)) return
        val handshake = client.handshakeData
        val token = AuthTokens.payload(handshake.getSingleUrlParam("authToken"))
        val participant = token?.let { server.participant(it.participantId) }
        val roomKey = token?.meetingId ?: handshake.getSingleUrlParam("roomURL")
        val peerId = handshake.getSingleUrlParam("peerId")
        if (participant == null || roomKey.isNullOrEmpty() || peerId.isNullOrEmpty()) {
            client.disconnect()
            return
        }
        val room = server.state.room(roomKey)
        val link = RoomNodeClientLink(client)
        val peer = synchronized(server.state.lock) {
            val peer = room.peers.getOrPut(peerId) { Peer(peerId, participant, server.presetOf(participant), room) }
            peer.rn?.disconnect()
            peer.rn = link
            peer
        }
        sessions[client.sessionId] = peer to link
    }

    private fun request(client: SocketIOClient, data: String, ack: AckRequest) {
        if (!sessions.containsKey(client.sessionId)) connected(client)
        val peer = sessions[client.sessionId]?.first ?: return
        val envelope = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return
        val type = (envelope["type"] as? JsonPrimitive)?.contentOrNull ?: return
        val payload = envelope["payload"] ?: JsonObject(emptyMap())
        val reply = try {
            synchronized(server.state.lock) { protocol.handle(peer, type, payload) }
        } catch (e: Exception) {
            server.log("room node: $type of ${peer.peerId} failed: $e")
            null
        }
        if (ack.isAckRequested) {
            // A reply the request type answers with its own form (plugins) goes as is; every
            // other one in an envelope carrying the request's type.
            val text = when (reply) {
                is RoomNodeProtocol.Raw -> reply.text
                is JsonElement -> RoomNodeProtocol.envelope(type, reply)
                else -> RoomNodeProtocol.envelope(type, JsonObject(emptyMap()))
            }
            ack.sendAckData(text)
        }
    }
}

/**
 * The room-node requests, each answered from the room's state; the return value is the ack's
 * payload (or a [Raw] reply text). Runs under [ServerState.lock].
 */
internal class RoomNodeProtocol(private val server: MeetingServer) {
    /** An ack sent as this text instead of an envelope. */
    class Raw(val text: String)

    private val events get() = server.events

    companion object {
        fun envelope(type: String, payload: JsonElement?): String = buildJsonObject {
            put("type", type)
            payload?.let { put("payload", it) }
        }.toString()

        /** A poll in the room-node form, in an `ON_POLL` payload. */
        fun pollJson(poll: PollEntry) = buildJsonObject { put("poll", pollBody(poll)) }

        fun pollBody(poll: PollEntry) = buildJsonObject {
            put("id", poll.id)
            put("question", poll.question)
            put("anonymous", poll.anonymous)
            put("hideVotes", poll.hideVotes)
            put("createdBy", poll.createdBy)
            putJsonArray("options") {
                poll.options.forEach { option ->
                    addJsonObject {
                        put("text", option.text)
                        put("count", option.votes.size)
                        putJsonArray("votes") {
                            if (!poll.anonymous) option.votes.values.forEach { (peerId, name) -> addJsonObject { put("id", peerId); put("name", name) } }
                        }
                    }
                }
            }
        }

        /** A stored chat message in the room-node form: as sent when it came that way. */
        fun chatJson(entry: ChatEntry): JsonObject = entry.roomNodeForm ?: buildJsonObject {
            put("type", entry.type)
            put("userId", entry.userId)
            put("displayName", entry.displayName)
            put("time", entry.time)
            when (entry.type) {
                0 -> put("message", entry.payload)
                1 -> put("link", entry.payload)
                else -> runCatching { Json.parseToJsonElement(entry.payload).jsonObject }.getOrNull()?.let { file ->
                    listOf("link", "name", "size").forEach { key -> file[key]?.let { put(key, it) } }
                }
            }
        }
    }

    private fun JsonElement.obj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull

    fun handle(peer: Peer, type: String, payload: JsonElement): Any? {
        val room = peer.room
        val body = payload.obj()
        return when (type) {
            "GET_ROOM_STATE" -> buildJsonObject {
                putJsonObject("roomState") {
                    put("roomUUID", room.uuid)
                    putJsonArray("plugins") { room.plugins.forEach { (id, by) -> addJsonObject { put("id", id); put("enabledBy", by) } } }
                }
            }
            "GET_ROUTER_RTP_CAPABILITIES" -> routerCapabilities()
            "JOIN_ROOM" -> joinRoom(peer, body)
            "CREATE_WEB_RTC_TRANSPORT" -> createTransport(peer, body)
            "CONNECT_WEB_RTC_TRANSPORT" -> {
                body.str("transportId")?.let { peer.transports[it] }?.connected = true
                buildJsonObject { put("connected", true) }
            }
            "PRODUCE" -> produce(peer, body)
            "PAUSE_PRODUCER", "RESUME_PRODUCER" -> {
                peer.producers[body.str("producerId")]?.paused = type == "PAUSE_PRODUCER"
                buildJsonObject { put("paused", type == "PAUSE_PRODUCER") }
            }
            "CLOSE_PRODUCER" -> {
                body.str("producerId")?.let { closeProducer(peer, it) }
                buildJsonObject { put("closed", true) }
            }
            "MUTE_SELF_AUDIO", "UN_MUTE_SELF_AUDIO" -> {
                peer.audioMuted = type == "MUTE_SELF_AUDIO"
                val event = if (peer.audioMuted) "PEER_MUTED" else "PEER_UNMUTED"
                room.rnPush(room.joinedPeers, event, buildJsonObject { put("peerId", peer.peerId) })
                buildJsonObject { put("peerId", peer.peerId) }
            }
            "GET_CHAT_MESSAGES" -> buildJsonObject {
                put("messages", JsonArray(room.messages.filter { it.channelId == null && it.targets == null }.map { chatJson(it) }))
            }
            "SEND_CHAT_MESSAGE" -> sendChat(peer, body)
            "GET_POLLS" -> buildJsonObject { putJsonObject("polls") { room.polls.values.forEach { put(it.id, pollBody(it)) } } }
            "NEW_POLL" -> newPoll(peer, body)
            "VOTE_POLL" -> {
                val poll = body.str("pollId")?.let { room.polls[it] }
                val index = (body["index"] as? JsonPrimitive)?.intOrNull
                if (poll != null && index != null && server.socketService.vote(peer, poll, index)) events.pollChanged(room, poll, created = false)
                poll?.let { pollJson(it) }
            }
            "ADD_ROOM_PLUGIN" -> Raw(addPlugin(peer, body).toString())
            "REMOVE_ROOM_PLUGIN" -> Raw(removePlugin(peer, body).toString())
            "REQUEST_TO_JOIN_STAGE", "WITHDRAW_REQUEST_TO_JOIN_STAGE", "START_PRESENTING", "STOP_PRESENTING",
            "REMOVE_PEER_FROM_STAGE", "ACCEPT_PRESENTING_REQUEST", "REJECT_PRESENTING_REQUEST" -> stage(peer, type, payload)
            "KICK_PEER", "DISABLE_PEER_AUDIO", "DISABLE_PEER_VIDEO", "PIN_PEER", "UNPIN_PEER" -> hostControl(peer, type, body)
            "ROOM_MESSAGE" -> {
                room.rnPush(room.others(peer), "ROOM_MESSAGE", payload)
                payload
            }
            "PLUGIN_DATA", "PLUGIN_EVENT" -> {
                room.rnPush(room.others(peer), type, payload)
                payload
            }
            else -> {
                server.log("room node: $type of ${peer.peerId} is not served")
                null
            }
        }
    }

    // Join and media

    /** A stand-in router: one audio and one video codec. */
    private fun routerCapabilities() = buildJsonObject {
        putJsonArray("codecs") {
            addJsonObject { put("kind", "audio"); put("mimeType", "audio/opus"); put("clockRate", 48000); put("channels", 2); put("preferredPayloadType", 100) }
            addJsonObject { put("kind", "video"); put("mimeType", "video/VP8"); put("clockRate", 90000); put("preferredPayloadType", 101) }
        }
        putJsonArray("headerExtensions") {
            addJsonObject { put("kind", "audio"); put("uri", "urn:ietf:params:rtp-hdrext:sdes:mid"); put("preferredId", 1) }
            addJsonObject { put("kind", "video"); put("uri", "urn:ietf:params:rtp-hdrext:sdes:mid"); put("preferredId", 1) }
        }
    }

    private fun joinRoom(peer: Peer, body: JsonObject): JsonObject {
        val room = peer.room
        body.str("displayName")?.takeIf { it.isNotEmpty() }?.let { peer.displayName = it }
        peer.audioMuted = body.bool("audioMuted") ?: true
        if (events.join(peer)) return buildJsonObject { put("waitlisted", true) }
        return buildJsonObject {
            put("waitlisted", false)
            putJsonArray("peers") {
                room.others(peer).forEach { add(RoomNodeJson.peer(it)) }
                room.recording?.let { add(RoomNodeJson.recorder(it)) }
            }
            putJsonArray("waitlistedPeers") { room.waitlistedPeers.forEach { addJsonObject { put("id", it.peerId) } } }
            putJsonArray("requestToJoinPeersList") {
                room.joinedPeers.filter { it.stage == Stage.REQUESTED }.forEach { addJsonObject { put("id", it.peerId) } }
            }
            put("startedAt", DateTimeFormatter.ISO_INSTANT.format(room.createdAt))
            room.pinnedPeerId?.let { put("pinnedPeerId", it) }
            put("stageStatus", peer.stage.roomNode)
        }
    }

    private fun createTransport(peer: Peer, body: JsonObject): JsonObject {
        val consuming = body.bool("consuming") ?: false
        val transport = Transport(server.state.newId(if (consuming) "recv" else "send"), consuming)
        peer.transports[transport.id] = transport
        val reply = buildJsonObject {
            put("id", transport.id)
            put("producing", body.bool("producing") ?: false)
            put("consuming", consuming)
            putJsonObject("iceParameters") { put("usernameFragment", transport.id.take(8)); put("password", transport.id); put("iceLite", true) }
            putJsonArray("iceCandidates") {
                addJsonObject { put("foundation", "udpcandidate"); put("ip", "127.0.0.1"); put("port", 40000); put("priority", 1); put("protocol", "udp"); put("type", "host") }
            }
            putJsonObject("dtlsParameters") { put("role", "auto"); putJsonArray("fingerprints") {} }
        }
        // A joined peer's receive transport gets consumers of the producers already in the room.
        if (consuming && peer.joined) peer.room.others(peer).flatMap { it.producers.values }.forEach { newConsumer(peer, it) }
        return reply
    }

    private fun produce(peer: Peer, body: JsonObject): JsonObject {
        val appData = body["appData"] as? JsonObject
        val producer = Producer(
            id = server.state.newId("producer"),
            peerId = peer.peerId,
            kind = body.str("kind") ?: "video",
            screenShare = appData?.bool("screenShare") ?: false,
            paused = false,
            appData = appData,
        )
        peer.producers[producer.id] = producer
        peer.room.others(peer).forEach { newConsumer(it, producer) }
        return buildJsonObject { put("id", producer.id) }
    }

    /** Makes [peer] a consumer of [producer] and tells it with NEW_CONSUMER. */
    private fun newConsumer(peer: Peer, producer: Producer) {
        if (peer.transports.values.none { it.consuming }) return
        if (peer.consumers.values.any { it.producerId == producer.id }) return
        val consumer = Consumer(server.state.newId("consumer"), producer.id, producer.peerId, producer.paused)
        peer.consumers[consumer.id] = consumer
        peer.rn?.push("NEW_CONSUMER", buildJsonObject {
            put("id", consumer.id)
            put("kind", producer.kind)
            put("peerId", producer.peerId)
            put("producerId", producer.id)
            put("producerPaused", producer.paused)
            put("type", "simple")
            putJsonObject("rtpParameters") {
                put("mid", consumer.id)
                putJsonArray("codecs") {
                    addJsonObject { put("mimeType", if (producer.kind == "audio") "audio/opus" else "video/VP8") }
                }
            }
            put("appData", JsonObject((producer.appData ?: JsonObject(emptyMap())) + mapOf(
                "peerId" to JsonPrimitive(producer.peerId),
                "screenShare" to JsonPrimitive(producer.screenShare),
            )))
        })
    }

    /** Closes a producer of [peer]: its consumers' owners get CLOSE_CONSUMER. */
    fun closeProducer(peer: Peer, producerId: String, byServer: Boolean = false) {
        val room = peer.room
        peer.producers.remove(producerId) ?: return
        room.joinedPeers.forEach { other ->
            other.consumers.values.filter { it.producerId == producerId }.forEach {
                other.consumers.remove(it.id)
                other.rn?.push("CLOSE_CONSUMER", buildJsonObject { put("id", it.id) })
            }
        }
        if (byServer) peer.rn?.push("PRODUCER_CLOSED", buildJsonObject { put("id", producerId) })
    }

    // Chat and polls

    /** Stores a chat message as sent and gives it to every peer, the sender too. */
    private fun sendChat(peer: Peer, body: JsonObject): JsonElement? {
        if (!peer.preset.publicChat) return null
        val room = peer.room
        val type = (body["type"] as? JsonPrimitive)?.intOrNull ?: 0
        val socketPayload = when (type) {
            0 -> body.str("message").orEmpty()
            1 -> body.str("link").orEmpty()
            else -> buildJsonObject {
                put("link", body.str("link").orEmpty())
                put("name", body.str("name").orEmpty())
                put("size", (body["size"] as? JsonPrimitive)?.longOrNull ?: 0L)
            }.toString()
        }
        val entry = ChatEntry(
            type = type,
            payload = socketPayload,
            userId = body.str("userId") ?: peer.peerId,
            displayName = body.str("displayName") ?: peer.displayName,
            time = (body["time"] as? JsonPrimitive)?.longOrNull ?: (System.currentTimeMillis() / 1000),
            roomNodeForm = body,
        )
        events.chatToRoom(room, entry)
        return null
    }

    private fun newPoll(peer: Peer, body: JsonObject): JsonElement? {
        if (!peer.preset.pollsCanCreate) return null
        val room = peer.room
        val options = (body["options"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val poll = PollEntry(
            server.state.newId("poll"), body.str("question").orEmpty(), body.bool("anonymous") ?: false,
            body.bool("hideVotes") ?: false, peer.displayName, options.map { PollOptionEntry(it) },
        )
        room.polls[poll.id] = poll
        events.pollChanged(room, poll, created = true)
        return pollJson(poll)
    }

    // Plugins

    private fun addPlugin(peer: Peer, body: JsonObject): JsonObject {
        val room = peer.room
        val id = body.str("id")
        val allowed = id != null && peer.preset.pluginsCanStart && server.plugins.any { it.id == id }
        if (allowed && id !in room.plugins) {
            room.plugins[id!!] = peer.peerId
            events.pluginToggled(room, id, null)
        }
        return buildJsonObject { put("isSuccess", allowed) }
    }

    private fun removePlugin(peer: Peer, body: JsonObject): JsonObject {
        val room = peer.room
        val id = body.str("id")
        val removed = id != null && peer.preset.pluginsCanClose && room.plugins.remove(id) != null
        if (removed) events.pluginToggled(room, id!!, null)
        return buildJsonObject { put("isSuccess", removed) }
    }

    // Host controls

    /**
     * A host's request about peer `id`: KICK_PEER removes it, DISABLE_PEER_AUDIO/VIDEO tell it to
     * turn its audio or video off, PIN_PEER/UNPIN_PEER set the room's pin.
     */
    private fun hostControl(peer: Peer, type: String, body: JsonObject): JsonElement {
        val room = peer.room
        if (!peer.isHost) return buildJsonObject { put("isSuccess", false) }
        val target = body.str("id")?.let { id -> room.joinedPeers.firstOrNull { it.peerId == id } }
        when (type) {
            "KICK_PEER" -> target?.let { events.kick(it) }
            "DISABLE_PEER_AUDIO" -> target?.rn?.push("DISABLE_AUDIO", null)
            "DISABLE_PEER_VIDEO" -> target?.rn?.push("DISABLE_VIDEO", null)
            "PIN_PEER" -> target?.let { events.pin(room, it.peerId) }
            "UNPIN_PEER" -> events.pin(room, null)
        }
        return buildJsonObject { put("isSuccess", type == "UNPIN_PEER" || target != null) }
    }

    // Stage

    /**
     * The stage requests: the peer concerned gets the event about itself, the others the event
     * about that peer, and the socket service the new status.
     */
    private fun stage(peer: Peer, type: String, payload: JsonElement): JsonElement {
        val room = peer.room
        fun move(target: Peer, stage: Stage, selfEvent: String?, othersEvent: String?) {
            server.socketService.setStage(room, listOf(target), stage)
            selfEvent?.let { target.rn?.push(it, null) }
            othersEvent?.let { room.rnPush(room.others(target), it, buildJsonObject { put("id", target.peerId) }) }
        }
        // Room-node stage messages name peers by peer id.
        fun targets(ids: List<String?>) = room.joinedPeers.filter { it.peerId in ids }
        val body = payload.obj()
        when (type) {
            "REQUEST_TO_JOIN_STAGE" -> move(peer, Stage.REQUESTED, null, "REQUEST_TO_JOIN_STAGE_PEER_ADDED")
            "WITHDRAW_REQUEST_TO_JOIN_STAGE" -> move(peer, Stage.OFF, null, "REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN")
            "START_PRESENTING" -> move(peer, Stage.ON, "STARTED_PRESENTING", "PEER_STARTED_PRESENTING")
            "STOP_PRESENTING" -> move(peer, Stage.OFF, "STOPPED_PRESENTING", "PEER_STOPPED_PRESENTING")
            "REMOVE_PEER_FROM_STAGE" -> if (peer.isHost) {
                targets(listOf(body.str("id"))).forEach { move(it, Stage.OFF, "REMOVED_FROM_STAGE", "PEER_REMOVED_FROM_STAGE") }
            }
            "ACCEPT_PRESENTING_REQUEST" -> if (peer.isHost) {
                val ids = (payload as? JsonArray).orEmpty().map { (it as? JsonObject)?.str("id") }
                targets(ids).forEach { move(it, Stage.ACCEPTED, "REQUEST_TO_JOIN_STAGE_ACCEPTED", "PEER_ADDED_TO_STAGE") }
            }
            "REJECT_PRESENTING_REQUEST" -> if (peer.isHost) {
                targets(listOf(body.str("id"))).forEach { move(it, Stage.OFF, "REQUEST_TO_JOIN_STAGE_REJECTED", "PEER_REJECTED_TO_JOIN_STAGE") }
            }
        }
        return buildJsonObject { put("stageStatus", peer.stage.roomNode) }
    }
}
