// Host stand-in for the meeting backend: the state of its rooms (peers, chat, polls, stage, plugins,
// recording, live stream, producers, waiting room) that every answer is computed from.
package meetingserver

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import socket.room.StageType

/** A connection of a peer to the socket service: sends one `SocketMessage` frame. */
internal interface SocketServiceLink {
    fun send(event: Int, id: String?, payload: ByteArray?)

    fun close()
}

/** A connection of a peer to the room node: pushes one `{type, payload}` envelope. */
internal interface RoomNodeLink {
    fun push(type: String, payload: JsonElement?)

    fun disconnect()
}

/** A peer's stage status, with its names in both protocols. */
internal enum class Stage(val roomNode: String, val proto: StageType) {
    OFF("OFF_STAGE", StageType.STAGE_TYPE_OFF_STAGE),
    REQUESTED("REQUESTED_TO_JOIN_STAGE", StageType.STAGE_TYPE_REQUESTED_STAGE),
    ACCEPTED("ACCEPTED_TO_JOIN_STAGE", StageType.STAGE_TYPE_APPROVED_STAGE),
    ON("ON_STAGE", StageType.STAGE_TYPE_ON_STAGE),
}

/** A media transport a peer created; [consuming] tells the receive transport from the send one. */
internal class Transport(val id: String, val consuming: Boolean) {
    var connected = false
}

/**
 * A media producer of a peer: [kind] is "audio" or "video"; [trackId] and [appData] are kept as the
 * client sent them.
 */
internal class Producer(
    val id: String,
    val peerId: String,
    val kind: String,
    val screenShare: Boolean,
    var paused: Boolean,
    val trackId: String? = null,
    val appData: JsonObject? = null,
)

/** A consumer the server made for a peer of another peer's producer. */
internal class Consumer(val id: String, val producerId: String, val producerPeerId: String, var paused: Boolean)

/** A connected peer: a participant under one peer id, with its connections and media. */
internal class Peer(
    val peerId: String,
    val participant: Participant,
    val preset: Preset,
    val room: Room,
) {
    var displayName: String = participant.name
    val userId: String get() = participant.id

    /** In the room: joined through the room node or the socket service and not waiting. */
    @Volatile var joined = false

    /** Its socket-service media join completed, so the others were told it joined. */
    var mediaJoined = false
    var waitlisted = false
    var rn: RoomNodeLink? = null
    var ss: SocketServiceLink? = null
    var audioMuted = true

    /** A peer whose preset has no stage and may produce audio or video is on stage from the start. */
    var stage = if (!preset.stageEnabled && (preset.audio == "ALLOWED" || preset.video == "ALLOWED")) Stage.ON else Stage.OFF
    val transports = LinkedHashMap<String, Transport>()
    val producers = LinkedHashMap<String, Producer>()
    val consumers = LinkedHashMap<String, Consumer>()

    /** Peer ids whose producers this peer asked to consume (socket-service path). */
    val consumedPeers = LinkedHashSet<String>()

    val videoEnabled get() = producers.values.any { it.kind == "video" && !it.screenShare && !it.paused }
    val screenShareEnabled get() = producers.values.any { it.screenShare && !it.paused }
    val audioEnabled get() = !audioMuted || producers.values.any { it.kind == "audio" && !it.paused }

    /** Room-node and socket-service hosts: they see waiting-room and stage requests. */
    val isHost get() = preset.host
}

/**
 * A chat message in the socket-service form: [payload] is the text (type 0), the link (type 1) or
 * the JSON `{link, name, size}` (type 2). [roomNodeForm] keeps the room-node payload as sent, when
 * it came that way. [targets] are the peer ids of a private message (the sender included).
 */
internal class ChatEntry(
    val type: Int,
    val payload: String,
    val userId: String,
    val displayName: String,
    val time: Long,
    val channelId: String? = null,
    val targets: Set<String>? = null,
    val roomNodeForm: JsonObject? = null,
)

/** A chat channel; [members] are user ids. */
internal class ChannelEntry(
    val id: String,
    var displayName: String,
    var pictureUrl: String?,
    var visibility: String,
    val isDirectMessage: Boolean,
    var members: List<String>,
) {
    var latest: ChatEntry? = null
}

/** A poll option and its votes, voter user id to (peer id, name). */
internal class PollOptionEntry(val text: String) {
    val votes = LinkedHashMap<String, Pair<String, String>>()
}

internal class PollEntry(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<PollOptionEntry>,
)

/** The recording in progress; [recorderPeerId] is the recorder the room node shows as a peer. */
internal class RecordingEntry(val id: String, val recorderPeerId: String) {
    var paused = false
}

internal class LiveStreamEntry(val id: String, val url: String)

/** One meeting's room. All access holds [ServerState.lock]. */
internal class Room(val settings: MeetingSettings) {
    val key: String get() = settings.key
    val uuid: String = UUID.randomUUID().toString()
    val createdAt: Instant = Instant.now()

    /** By peer id: joined peers and peers in the waiting room. */
    val peers = LinkedHashMap<String, Peer>()
    val messages = ArrayList<ChatEntry>()
    val channels = LinkedHashMap<String, ChannelEntry>()
    val polls = LinkedHashMap<String, PollEntry>()

    /** Active plugins: plugin id to the peer id that enabled it. */
    val plugins = LinkedHashMap<String, String>()

    /** Plugin stores by "pluginId/storeName": key to JSON value. */
    val stores = HashMap<String, LinkedHashMap<String, JsonElement?>>()
    var recording: RecordingEntry? = null
    var liveStream: LiveStreamEntry? = null
    var pinnedPeerId: String? = null

    /** Participant ids a host or the test let in from the waiting room. */
    val admitted = HashSet<String>()

    val joinedPeers: List<Peer> get() = peers.values.filter { it.joined }
    val waitlistedPeers: List<Peer> get() = peers.values.filter { it.waitlisted }

    /** Joined peers named by [ids], each id a peer id or a user id. */
    fun resolve(ids: Collection<String>): List<Peer> =
        joinedPeers.filter { it.peerId in ids || it.userId in ids }

    /** Sends a socket-service frame to each of [to] that has a socket-service connection. */
    fun ssSend(to: Collection<Peer>, event: Int, payload: ByteArray?, id: String? = null) {
        to.forEach { it.ss?.send(event, id, payload) }
    }

    /** Pushes a room-node message to each of [to] that has a room-node connection. */
    fun rnPush(to: Collection<Peer>, type: String, payload: JsonElement?) {
        to.forEach { it.rn?.push(type, payload) }
    }

    fun others(peer: Peer) = joinedPeers.filter { it !== peer }

    fun hosts() = joinedPeers.filter { it.isHost }
}

/** The rooms of one server; [lock] guards every room. */
internal class ServerState(private val settingsOf: (String) -> MeetingSettings) {
    val lock = Any()
    private val rooms = HashMap<String, Room>()
    private val counter = AtomicLong()

    /** Bytes stored by upload path, with their content type. */
    val uploads = java.util.concurrent.ConcurrentHashMap<String, Pair<ByteArray, String?>>()

    fun room(key: String): Room = synchronized(lock) { rooms.getOrPut(key) { Room(settingsOf(key)) } }

    fun roomOrNull(key: String): Room? = synchronized(lock) { rooms[key] }

    fun roomByUuid(uuid: String): Room? = synchronized(lock) { rooms.values.firstOrNull { it.uuid == uuid } }

    /** A fresh id with [prefix], unique in this server. */
    fun newId(prefix: String) = "$prefix-${counter.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"
}
