// Host stand-in for the meeting backend: its REST API at https://api.<baseDomain> (room data,
// participant and preset, ICE servers, plugins, recording, live stream, chat file uploads).
package meetingserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Thrown by a route to answer with [status] and an `{"error": ...}` body. */
internal class HttpFailure(val status: HttpStatusCode, message: String) : Exception(message)

/**
 * The HTTPS application: the REST routes and the socket service's WebSocket at `/ws`. The routes
 * about the caller answer 401 for a malformed token or an unknown participant.
 */
internal fun Application.meetingModule(server: MeetingServer) {
    install(IgnoreTrailingSlash)
    install(WebSockets)
    val rest = Rest(server)
    routing {
        webSocket("/ws") { SocketServiceConnection(server, this).run() }

        post("/v2/internals/rooms") { rest.answer(call) { rest.roomDataV2(call) } }
        post("/graphql") { rest.answer(call) { rest.roomDataV1(call) } }
        get("/iceservers") { rest.answer(call) { rest.auth(call); rest.iceServers() } }
        get("/v2/internals/participant-details") { rest.answer(call) { rest.participantDetails(call) } }
        get("/auth/basicUserDetails") { rest.answer(call) { rest.basicUserDetails(call) } }
        post("/v1/userpreset") { rest.answer(call) { rest.userPreset(call) } }

        post("/v2/recordings") { rest.answer(call) { rest.startRecordingV2(call) } }
        get("/v2/recordings/active-recording/{meetingId}") { rest.answer(call) { rest.activeRecordingV2(call) } }
        put("/v2/recordings/{id}") { rest.answer(call) { rest.updateRecordingV2(call) } }
        post("/v1/organizations/{org}/rooms/{room}/recording") { rest.answer(call) { rest.startRecordingV1(call) } }
        get("/v1/organizations/{org}/rooms/{room}/active-recording") { rest.answer(call) { rest.activeRecordingV1(call) } }
        put("/v1/organizations/{org}/rooms/{room}/recordings/{id}") { rest.answer(call) { rest.updateRecordingV1(call) } }

        get("/v2/meetings/{meetingId}/active-livestream") { rest.answer(call) { rest.activeLiveStream(call) } }
        post("/v2/meetings/{meetingId}/livestreams") { rest.answer(call) { rest.startLiveStream(call) } }
        post("/v2/meetings/{meetingId}/active-livestream/stop") { rest.answer(call) { rest.stopLiveStream(call) } }

        get("/v2/plugins/user") { rest.answer(call) { rest.auth(call); rest.pluginList() } }
        get("/v2/plugins/view/{id}") { rest.answer(call) { rest.auth(call); rest.pluginView(call) } }
        post("/v2/plugins/authorize/{id}") { rest.answer(call) { rest.authorizePlugin(call) } }
        get("/plugins/{id}/dyte-config.json") { rest.answer(call) { rest.pluginConfig(call) } }

        post("/v2/presigned-url") { rest.answer(call) { rest.presignedUrl(call) } }
        put("/uploads/{path...}") { rest.upload(call) }
        get("/uploads/{path...}") { rest.download(call) }
    }
}

/** The REST handlers; each returns the JSON reply or throws [HttpFailure]. */
internal class Rest(private val server: MeetingServer) {
    private val state get() = server.state

    suspend fun answer(call: ApplicationCall, handler: suspend () -> JsonElement) {
        val (status, body) = try {
            HttpStatusCode.OK to handler()
        } catch (e: HttpFailure) {
            e.status to buildJsonObject { put("error", e.message) }
        }
        call.respondText(body.toString(), ContentType.Application.Json, status)
    }

    /** The participant of the call's bearer token (or of [token] when given). */
    fun auth(call: ApplicationCall, token: String? = null): Caller {
        val raw = token ?: call.request.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val payload = AuthTokens.payload(raw) ?: throw HttpFailure(HttpStatusCode.Unauthorized, "invalid auth token")
        val participant = server.participant(payload.participantId)
            ?: throw HttpFailure(HttpStatusCode.Unauthorized, "unknown participant ${payload.participantId}")
        return Caller(participant, payload.meetingId)
    }

    /** Who called: the participant, and the meeting of a v2 token. */
    class Caller(val participant: Participant, val meetingId: String?)

    private fun Caller.v2Meeting(): String =
        meetingId ?: throw HttpFailure(HttpStatusCode.BadRequest, "a v2 route needs a v2 auth token")

    private suspend fun body(call: ApplicationCall): JsonObject {
        val text = call.receiveText()
        if (text.isBlank()) return JsonObject(emptyMap())
        return try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw HttpFailure(HttpStatusCode.BadRequest, "body is not a JSON object")
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun sessionData(meetingKey: String): JsonObject {
        val settings = server.meeting(meetingKey)
        state.room(meetingKey)
        return buildJsonObject {
            put("title", settings.title)
            put("roomNodeLink", server.roomNodeLink)
            put("useHiveMedia", settings.useHive)
        }
    }

    /**
     * Room data is the meeting's, so it is given for any readable token: an unknown participant is
     * refused by the participant routes that follow, which the client reports as an invalid token.
     */
    suspend fun roomDataV2(call: ApplicationCall): JsonElement {
        val token = AuthTokens.payload(call.request.header("Authorization")?.removePrefix("Bearer ")?.trim())
            ?: throw HttpFailure(HttpStatusCode.Unauthorized, "invalid auth token")
        val meetingId = token.meetingId ?: throw HttpFailure(HttpStatusCode.BadRequest, "a v2 route needs a v2 auth token")
        body(call)
        return buildJsonObject { put("data", sessionData(meetingId)) }
    }

    suspend fun roomDataV1(call: ApplicationCall): JsonElement {
        val variables = body(call)["variables"] as? JsonObject
        val roomName = variables?.string("roomName") ?: throw HttpFailure(HttpStatusCode.BadRequest, "roomName is missing")
        val session = JsonObject(sessionData(roomName) + mapOf("roomName" to JsonPrimitive(roomName), "password" to JsonPrimitive("")))
        return buildJsonObject { putJsonObject("data") { put("session", session) } }
    }

    fun iceServers(): JsonElement = buildJsonObject {
        putJsonArray("iceServers") {
            server.iceServers.forEach { addJsonObject { put("url", it) } }
            server.turnServers.forEach { (url, user, credential) ->
                addJsonObject { put("url", url); put("username", user); put("credential", credential) }
            }
        }
    }

    private fun participantJson(participant: Participant) = buildJsonObject {
        put("id", participant.id)
        put("name", participant.name)
        participant.picture?.let { put("picture", it) }
        put("clientSpecificId", participant.clientSpecificId)
        put("organizationId", server.organizationId)
    }

    fun participantDetails(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val settings = server.meeting(caller.v2Meeting())
        val preset = server.presetOf(caller.participant)
        return buildJsonObject {
            putJsonObject("data") {
                put("participant", participantJson(caller.participant))
                put("preset", preset.toV2Json(settings.viewType, server.plugins.map { it.id }))
            }
        }
    }

    fun basicUserDetails(call: ApplicationCall): JsonElement {
        val caller = auth(call, call.request.queryParameters["authToken"])
        return buildJsonObject { put("user", participantJson(caller.participant)) }
    }

    suspend fun userPreset(call: ApplicationCall): JsonElement {
        val body = body(call)
        val caller = auth(call, body.string("authToken"))
        val roomName = body.string("roomName") ?: throw HttpFailure(HttpStatusCode.BadRequest, "roomName is missing")
        val preset = server.presetOf(caller.participant)
        return buildJsonObject {
            putJsonObject("data") { put("preset", preset.toV1Json(server.meeting(roomName).viewType)) }
        }
    }

    // Recording

    private fun requireRecorder(caller: Caller) {
        if (!server.presetOf(caller.participant).canRecord) {
            throw HttpFailure(HttpStatusCode.Forbidden, "participant ${caller.participant.id} may not record")
        }
    }

    private fun startRecording(caller: Caller, meetingKey: String): String {
        requireRecorder(caller)
        return RoomEvents(server).startRecording(state.room(meetingKey))
            ?: throw HttpFailure(HttpStatusCode.Conflict, "a recording is already running")
    }

    private fun activeRecording(meetingKey: String): String =
        synchronized(state.lock) { state.roomOrNull(meetingKey)?.recording?.id }
            ?: throw HttpFailure(HttpStatusCode.NotFound, "no active recording")

    /** Applies "pause", "resume" or "stop" to the recording [id] of the meeting. */
    private fun updateRecording(caller: Caller, meetingKey: String?, id: String, action: String?) {
        requireRecorder(caller)
        val room = (meetingKey?.let { state.roomOrNull(it) } ?: server.roomOfRecording(id))
            ?: throw HttpFailure(HttpStatusCode.NotFound, "no recording $id")
        val done = when (action) {
            "pause" -> RoomEvents(server).pauseRecording(room, id, true)
            "resume" -> RoomEvents(server).pauseRecording(room, id, false)
            "stop" -> RoomEvents(server).stopRecording(room, id)
            else -> throw HttpFailure(HttpStatusCode.BadRequest, "unknown action $action")
        }
        if (!done) throw HttpFailure(HttpStatusCode.NotFound, "no recording $id to $action")
    }

    suspend fun startRecordingV2(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val meetingId = body(call).string("meetingId") ?: caller.v2Meeting()
        // Starting a recording only records its id and tells the peers. No media is captured here,
        // unlike a real recording service.
        val id = startRecording(caller, meetingId)
        return buildJsonObject { putJsonObject("data") { put("id", id) } }
    }

    fun activeRecordingV2(call: ApplicationCall): JsonElement {
        auth(call)
        val id = activeRecording(call.parameters["meetingId"]!!)
        return buildJsonObject { putJsonObject("data") { put("id", id) } }
    }

    suspend fun updateRecordingV2(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val id = call.parameters["id"]!!
        val action = body(call).string("action")
        updateRecording(caller, caller.meetingId, id, action)
        return buildJsonObject { putJsonObject("data") { put("id", id); put("action", action) } }
    }

    fun startRecordingV1(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val id = startRecording(caller, call.parameters["room"]!!)
        return buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } }
    }

    fun activeRecordingV1(call: ApplicationCall): JsonElement {
        auth(call)
        val id = activeRecording(call.parameters["room"]!!)
        return buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } }
    }

    suspend fun updateRecordingV1(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val id = call.parameters["id"]!!
        val action = body(call).string("action")
        updateRecording(caller, call.parameters["room"], id, action)
        return buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } }
    }

    // Live stream

    fun activeLiveStream(call: ApplicationCall): JsonElement {
        auth(call)
        val url = synchronized(state.lock) { state.roomOrNull(call.parameters["meetingId"]!!)?.liveStream?.url }
            ?: throw HttpFailure(HttpStatusCode.NotFound, "no active live stream")
        return buildJsonObject { putJsonObject("data") { put("url", url) } }
    }

    fun startLiveStream(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        if (!server.presetOf(caller.participant).canLivestream) {
            throw HttpFailure(HttpStatusCode.Forbidden, "participant ${caller.participant.id} may not live stream")
        }
        val stream = RoomEvents(server).startLiveStream(state.room(call.parameters["meetingId"]!!))
            ?: throw HttpFailure(HttpStatusCode.Conflict, "a live stream is already running")
        return buildJsonObject { putJsonObject("data") { put("id", stream.id); put("url", stream.url); put("status", "LIVE") } }
    }

    fun stopLiveStream(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        if (!server.presetOf(caller.participant).canLivestream) {
            throw HttpFailure(HttpStatusCode.Forbidden, "participant ${caller.participant.id} may not live stream")
        }
        val stream = state.roomOrNull(call.parameters["meetingId"]!!)?.let { RoomEvents(server).stopLiveStream(it) }
            ?: throw HttpFailure(HttpStatusCode.NotFound, "no active live stream")
        return buildJsonObject { putJsonObject("data") { put("id", stream.id); put("status", "STOPPED") } }
    }

    // Plugins

    private fun pluginJson(plugin: Plugin) = buildJsonObject {
        put("id", plugin.id)
        put("name", plugin.name)
        put("description", plugin.description)
        put("picture", plugin.picture)
        put("private", plugin.private)
        put("staggered", plugin.staggered)
        put("baseURL", server.pluginBaseUrl(plugin.id))
    }

    private fun plugin(call: ApplicationCall): Plugin = call.parameters["id"]!!.let { id ->
        server.plugins.firstOrNull { it.id == id } ?: throw HttpFailure(HttpStatusCode.NotFound, "no plugin $id")
    }

    fun pluginList(): JsonElement = buildJsonObject {
        putJsonObject("data") { putJsonArray("plugins") { server.plugins.forEach { add(pluginJson(it)) } } }
    }

    fun pluginView(call: ApplicationCall): JsonElement = buildJsonObject { put("data", pluginJson(plugin(call))) }

    /** The plugin token names the plugin, the room and the peer it was asked for. */
    suspend fun authorizePlugin(call: ApplicationCall): JsonElement {
        val caller = auth(call)
        val plugin = plugin(call)
        val body = body(call)
        val token = AuthTokens.make(buildJsonObject {
            put("pluginId", plugin.id)
            put("participantId", caller.participant.id)
            body.string("roomName")?.let { put("roomName", it) }
            body.string("peerId")?.let { put("peerId", it) }
        })
        return buildJsonObject { putJsonObject("data") { put("token", token) } }
    }

    fun pluginConfig(call: ApplicationCall): JsonElement {
        val plugin = plugin(call)
        return buildJsonObject { put("name", plugin.name); put("version", plugin.version) }
    }

    // Chat file uploads

    /** Upload and download URLs for the file under the room; no auth token travels here. */
    suspend fun presignedUrl(call: ApplicationCall): JsonElement {
        val body = body(call)
        val fileName = body.string("fileName") ?: throw HttpFailure(HttpStatusCode.BadRequest, "fileName is missing")
        val room = body.string("roomUUID").orEmpty().ifEmpty { "no-room" }
        val path = listOf(room, state.newId("file"), fileName).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        // Unlike a real presigned URL, this one carries no signature or expiry, and the same URL
        // serves both the PUT and the GET. The upload and download routes key the stored bytes by
        // its path.
        val url = "${server.apiBaseUrl}/uploads/$path"
        return buildJsonObject { putJsonObject("data") { put("putLocation", url); put("getLocation", url) } }
    }

    private fun uploadKey(call: ApplicationCall) = call.parameters.getAll("path").orEmpty().joinToString("/")

    suspend fun upload(call: ApplicationCall) {
        val bytes = call.receive<ByteArray>()
        state.uploads[uploadKey(call)] = bytes to call.request.header("Content-Type")
        call.respondText("", status = HttpStatusCode.OK)
    }

    suspend fun download(call: ApplicationCall) {
        val (bytes, type) = state.uploads[uploadKey(call)]
            ?: return call.respondText("not found", status = HttpStatusCode.NotFound)
        call.respondBytes(bytes, type?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream)
    }
}
