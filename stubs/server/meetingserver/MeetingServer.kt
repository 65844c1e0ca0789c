// Host stand-in for the meeting backend: the server the tests and the example start in-process
// (REST and the socket service over HTTPS/WSS, the room node over socket.io), and its settings.
package meetingserver

import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * The meeting backend stand-in, on 127.0.0.1 only: HTTPS and WSS for `api.meet.test` and
 * `socket-edge.meet.test` on [httpsPort], the room node on [roomNodePort]. Point a client at it
 * with [baseDomain]; the JVM must map those hosts to 127.0.0.1 (`-Djdk.net.hosts.file`) and trust
 * the certificate [start] saves (`-Djavax.net.ssl.trustStore`).
 *
 * Settings: [meeting] (useHive, view type, title per meeting), [addParticipant] / [tokenV2] /
 * [tokenV1] (who may connect, and with which of [presets]), [plugins]. The waiting room is answered
 * by a host client or by [admit] / [refuse].
 */
class MeetingServer private constructor() {
    /** Presets by name; a participant's [Participant.preset] picks one. */
    val presets: MutableMap<String, Preset> = ConcurrentHashMap(Preset.defaults())

    /** The plugins the REST API lists. */
    val plugins: MutableList<Plugin> = CopyOnWriteArrayList(
        listOf(
            Plugin("whiteboard", "Whiteboard", staggered = true),
            Plugin("notes", "Shared notes"),
        ),
    )

    /** STUN servers, then TURN servers (url, username, credential), that `/iceservers` lists. */
    val iceServers: MutableList<String> = CopyOnWriteArrayList(listOf("stun:127.0.0.1:3478"))
    val turnServers: MutableList<Triple<String, String, String>> =
        CopyOnWriteArrayList(listOf(Triple("turn:127.0.0.1:3478?transport=udp", "meet-user", "meet-secret")))

    @Volatile var organizationId: String = "org-meet-test"

    /** Whether the server prints what it could not serve. */
    @Volatile var verbose: Boolean = true

    private val meetings = ConcurrentHashMap<String, MeetingSettings>()
    private val participants = ConcurrentHashMap<String, Participant>()

    internal val state = ServerState { meeting(it) }
    internal val events = RoomEvents(this)
    internal val socketService = SocketService(this)
    private val roomNode = RoomNode(this)
    private lateinit var https: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>

    /** The port of the HTTPS/WSS server. */
    var httpsPort: Int = 0
        private set

    val roomNodePort: Int get() = roomNode.port

    /** What the client takes as `baseDomain`: `meet.test:<httpsPort>`. */
    val baseDomain: String get() = "meet.test:$httpsPort"

    val apiBaseUrl: String get() = "https://api.$baseDomain"

    /** The room node's address, as the REST room data gives it. */
    val roomNodeLink: String get() = "http://127.0.0.1:$roomNodePort"

    /** The settings of the meeting with this meeting id (v2) or room name (v1), made on first use. */
    fun meeting(key: String): MeetingSettings = meetings.getOrPut(key) { MeetingSettings(key) }

    /** Lets [participant] connect (replacing one with the same id). */
    fun addParticipant(participant: Participant): Participant {
        participants[participant.id] = participant
        return participant
    }

    fun participant(id: String): Participant? = participants[id]

    /** Registers the participant and returns a v2 token for it in meeting [meetingId]. */
    fun tokenV2(meetingId: String, participantId: String, name: String = participantId, preset: String = "participant"): String {
        addParticipant(Participant(participantId, name, preset))
        return AuthTokens.v2(meetingId, participantId, name)
    }

    /** Registers the participant and returns a v1 token for it; the client names the room. */
    fun tokenV1(participantId: String, name: String = participantId, preset: String = "participant"): String {
        addParticipant(Participant(participantId, name, preset))
        return AuthTokens.v1(participantId, name)
    }

    /**
     * Gives [participantId] another preset; the peers of the rooms it is in get its new public chat
     * rights (UPDATE_USER_PRESET).
     */
    fun changePreset(participantId: String, preset: String) {
        val participant = participants[participantId] ?: return
        participants[participantId] = participant.copy(preset = preset)
        val newPreset = presets[preset] ?: return
        val rooms = synchronized(state.lock) {
            meetings.keys.mapNotNull { state.roomOrNull(it) }.filter { room -> room.joinedPeers.any { it.userId == participantId } }
        }
        events.presetChanged(participantId, newPreset, rooms)
    }

    internal fun presetOf(participant: Participant): Preset =
        presets[participant.preset] ?: presets.getValue("participant")

    /** Lets the waiting participant in: its client is told and joins. */
    fun admit(meetingKey: String, participantId: String) = events.admit(state.room(meetingKey), participantId)

    /** Turns the waiting participant away: its client is told it was rejected. */
    fun refuse(meetingKey: String, participantId: String) = events.refuse(state.room(meetingKey), participantId)

    /** Participant ids waiting in the meeting's waiting room. */
    fun waitlisted(meetingKey: String): List<String> =
        synchronized(state.lock) { state.roomOrNull(meetingKey)?.waitlistedPeers?.map { it.userId }?.distinct().orEmpty() }

    /** Participant ids in the meeting's room. */
    fun joined(meetingKey: String): List<String> =
        synchronized(state.lock) { state.roomOrNull(meetingKey)?.joinedPeers?.map { it.userId }.orEmpty() }

    /**
     * The producers of the participant's peers in the meeting: "audio", "video" or "screen", each
     * followed by ":paused" while paused.
     */
    fun producers(meetingKey: String, participantId: String): List<String> = synchronized(state.lock) {
        state.roomOrNull(meetingKey)?.joinedPeers?.filter { it.userId == participantId }?.flatMap { it.producers.values }
            ?.map { (if (it.screenShare) "screen" else it.kind) + if (it.paused) ":paused" else "" }.orEmpty()
    }

    /** Removes the participant's peers from the meeting, as a host would. */
    fun kick(meetingKey: String, participantId: String) {
        val room = state.roomOrNull(meetingKey) ?: return
        synchronized(state.lock) { room.joinedPeers.filter { it.userId == participantId } }.forEach { events.kick(it) }
    }

    internal fun roomOfRecording(id: String): Room? = synchronized(state.lock) {
        meetings.keys.mapNotNull { state.roomOrNull(it) }.firstOrNull { it.recording?.id == id }
    }

    internal fun pluginBaseUrl(pluginId: String) = "$apiBaseUrl/plugins/$pluginId"

    internal fun log(message: String) {
        if (verbose) println("MeetingServer: $message")
    }

    private fun launch() {
        // The certificate first: making it writes the trust store the clients will read.
        check(Tls.keyStore.containsAlias(Tls.ALIAS))
        https = embeddedServer(Netty, configure = {
            sslConnector(
                keyStore = Tls.keyStore,
                keyAlias = Tls.ALIAS,
                keyStorePassword = { Tls.PASSWORD.toCharArray() },
                privateKeyPassword = { Tls.PASSWORD.toCharArray() },
            ) {
                host = "127.0.0.1"
                port = 0
            }
        }) { meetingModule(this@MeetingServer) }
        https.start(wait = false)
        httpsPort = runBlocking { https.engine.resolvedConnectors().first().port }
        roomNode.start()
        Runtime.getRuntime().addShutdownHook(Thread {
            runCatching { roomNode.stop() }
            runCatching { https.stop(100, 500) }
        })
    }

    companion object {
        @Volatile private var instance: MeetingServer? = null

        /**
         * The server of this JVM, started on first call: the trust store is written before
         * anything else, so call this before building any client.
         */
        @JvmStatic
        fun start(): MeetingServer = instance ?: synchronized(this) {
            instance ?: MeetingServer().also {
                it.launch()
                instance = it
            }
        }
    }
}
