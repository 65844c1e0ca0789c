// Host stand-in for the meeting backend: its settings (meetings, participants, presets, plugins)
// and the auth tokens it reads.
package meetingserver

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Settings of one meeting, keyed by its meeting id (v2 tokens) or room name (v1 tokens). Changes
 * apply to the next client that fetches the room data.
 */
class MeetingSettings internal constructor(val key: String) {
    /** true: the socket-service media path (hive); false: the room node over socket.io. */
    @Volatile var useHive: Boolean = false

    /** The preset `view_type` every participant of this meeting gets (GROUP_CALL, WEBINAR, ...). */
    @Volatile var viewType: String = "GROUP_CALL"

    @Volatile var title: String = "Meeting $key"
}

/**
 * A participant the server knows; the auth token names it by [id]. [preset] is a key of
 * [MeetingServer.presets].
 */
data class Participant(
    val id: String,
    val name: String,
    val preset: String = "participant",
    val picture: String? = null,
    val clientSpecificId: String = "client-$id",
)

/**
 * What a participant may do. [host] grants the host controls (mute, kick, pin, waiting room and
 * stage requests). Media values are DyteMediaPermission names, [waitingRoomType] a WaitingRoomType
 * name, [channelPermission] a chat-channel permission name.
 */
data class Preset(
    val name: String,
    val host: Boolean = false,
    val waitingRoomType: String = "SKIP",
    val publicChat: Boolean = true,
    val privateChat: Boolean = true,
    val channelPermission: String = "ALL",
    val canRecord: Boolean = false,
    val canLivestream: Boolean = false,
    val audio: String = "ALLOWED",
    val video: String = "ALLOWED",
    val screenshare: String = "ALLOWED",
    val pluginsCanStart: Boolean = true,
    val pluginsCanClose: Boolean = true,
    val pollsCanCreate: Boolean = true,
    val pollsCanVote: Boolean = true,
    val pollsCanView: Boolean = true,
    val canEditDisplayName: Boolean = true,
    val hidden: Boolean = false,
    val recorderType: String = "NONE",
    val canSpotlight: Boolean = false,
    val stageEnabled: Boolean = false,
    val stageAccess: String = "ALLOWED",
    val maxScreenshareCount: Int = 1,
    val gridSize: Int = 6,
) {
    /** The v2 preset (`data.preset` of participant-details): snake_case keys, all present. */
    internal fun toV2Json(viewType: String, pluginIds: Collection<String>): JsonObject = buildJsonObject {
        put("name", name)
        put("config", config(viewType))
        putJsonObject("permissions") {
            put("waiting_room_type", waitingRoomType)
            putJsonObject("chat") {
                putJsonObject("public") {
                    put("can_send", publicChat)
                    put("text", publicChat)
                    put("files", publicChat)
                }
                putJsonObject("private") {
                    put("text", privateChat)
                    put("files", privateChat)
                }
                putJsonObject("channel") {
                    put("can_create", channelPermission)
                    put("can_delete", channelPermission)
                    put("can_update", channelPermission)
                    put("can_read_all", host)
                }
                putJsonObject("message") {
                    put("can_delete", if (host) "ALL" else "SELF")
                    put("can_edit", if (host) "ALL" else "SELF")
                    put("delete_cutoff_time_seconds", 600)
                    put("edit_cutoff_time_seconds", 600)
                }
            }
            put("disable_participant_audio", host)
            put("disable_participant_video", host)
            put("kick_participant", host)
            put("pin_participant", host)
            put("can_record", canRecord)
            put("can_livestream", canLivestream)
            put("can_accept_production_requests", host)
            put("accept_waiting_requests", host)
            putJsonObject("media") {
                putJsonObject("audio") { put("can_produce", audio) }
                putJsonObject("video") { put("can_produce", video) }
                putJsonObject("screenshare") { put("can_produce", screenshare) }
            }
            putJsonObject("plugins") {
                put("can_close", pluginsCanClose)
                put("can_start", pluginsCanStart)
                putJsonObject("config") {
                    pluginIds.forEach { putJsonObject(it) { put("access_control", if (host) "FULL_ACCESS" else "VIEW_ONLY") } }
                }
            }
            putJsonObject("polls") {
                put("can_create", pollsCanCreate)
                put("can_vote", pollsCanVote)
                put("can_view", pollsCanView)
            }
            put("can_edit_display_name", canEditDisplayName)
            put("hidden_participant", hidden)
            put("recorder_type", recorderType)
            put("can_spotlight", canSpotlight)
            put("stage_enabled", stageEnabled)
            put("stage_access", stageAccess)
        }
        put("ui", UI)
    }

    /** The v1 preset (`data.preset` of /v1/userpreset): camelCase permissions, config as in v2. */
    internal fun toV1Json(viewType: String): JsonObject = buildJsonObject {
        put("preset_name", name)
        put("version", "1")
        putJsonObject("theme") { putJsonObject("grid") { putJsonObject("multi") { put("maxVideoCount", gridSize) } } }
        put("ui", UI)
        put("config", config(viewType))
        putJsonObject("permissions") {
            put("waitingRoomType", waitingRoomType)
            putJsonObject("chat") {
                putJsonObject("chatPublicProps") {
                    put("canSend", publicChat)
                    put("text", publicChat)
                    put("files", publicChat)
                }
                putJsonObject("chatPrivateProps") {
                    put("text", privateChat)
                    put("files", privateChat)
                }
            }
            put("canDisableParticipantAudio", host)
            put("canDisableParticipantVideo", host)
            put("kickParticipant", host)
            put("pinParticipant", host)
            put("canRecord", canRecord)
            put("acceptWaitingRequests", host)
            putJsonObject("produce") {
                put("audio", audio == "ALLOWED")
                put("video", video == "ALLOWED")
                putJsonObject("screenshare") { put("allow", screenshare == "ALLOWED") }
            }
            putJsonObject("plugins") {
                put("canClose", pluginsCanClose)
                put("canStart", pluginsCanStart)
                put("canEditAcl", host)
            }
            putJsonObject("polls") {
                put("canCreate", pollsCanCreate)
                put("canVote", pollsCanVote)
                put("canView", pollsCanView)
            }
            put("canEditDisplayName", canEditDisplayName)
            put("hiddenParticipant", hidden)
            put("recorderType", recorderType)
            put("canSpotlight", canSpotlight)
            put("stageEnabled", stageEnabled)
            put("stageAccess", stageAccess)
        }
    }

    private fun config(viewType: String) = buildJsonObject {
        put("view_type", viewType)
        put("max_screenshare_count", maxScreenshareCount)
        putJsonObject("streams_config") { put("mobile", gridSize) }
    }

    companion object {
        /** The design tokens every preset carries. */
        private val UI = buildJsonObject {
            putJsonObject("design_tokens") {
                put("border_radius", "ROUNDED")
                put("border_width", "THIN")
                putJsonObject("colors") {
                    putJsonObject("brand") { put("300", "#497CFD"); put("500", "#2160FD"); put("700", "#0D43C9") }
                    putJsonObject("background") { put("600", "#222222"); put("800", "#141414"); put("1000", "#080808") }
                    put("danger", "#FF2D2D")
                    put("text", "#EEEEEE")
                    put("text_on_brand", "#FFFFFF")
                    put("success", "#62A504")
                    put("video_bg", "#191919")
                    put("warning", "#FFCD07")
                }
            }
        }

        /**
         * The presets a server starts with: a host, a plain participant, one that waits in the
         * waiting room, one that may not chat, poll, record, livestream or start plugins, and a
         * webinar viewer that asks to join the stage.
         */
        internal fun defaults(): Map<String, Preset> = listOf(
            Preset("host", host = true, canRecord = true, canLivestream = true, canSpotlight = true, stageEnabled = true),
            Preset("participant"),
            Preset("waiting", waitingRoomType = "ON_HOST_ACCEPT"),
            Preset(
                "restricted", publicChat = false, privateChat = false, channelPermission = "NONE",
                pluginsCanStart = false, pluginsCanClose = false, pollsCanCreate = false, pollsCanVote = false,
                canEditDisplayName = false,
            ),
            Preset("viewer", stageEnabled = true, stageAccess = "CAN_REQUEST", audio = "CAN_REQUEST", video = "CAN_REQUEST"),
        ).associateBy { it.name }
    }
}

/**
 * A plugin the REST API lists; the server serves `{baseURL}/dyte-config.json` under its own host.
 */
data class Plugin(
    val id: String,
    val name: String,
    val description: String = "$name plugin",
    val picture: String = "",
    val private: Boolean = false,
    val staggered: Boolean = false,
    val version: String = "1.0.0",
)

/**
 * Auth tokens as the client reads them: three dot-separated base64url parts whose middle one is
 * the JSON payload. Nothing is signed and no signature is checked.
 */
object AuthTokens {
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /** A v2 token: its payload carries `meetingId`, which makes the client use the v2 API. */
    fun v2(meetingId: String, participantId: String, name: String? = null): String =
        make(buildJsonObject {
            put("meetingId", meetingId)
            put("participantId", participantId)
            name?.let { put("name", it) }
        })

    /** A v1 token: no `meetingId`; the client names the room itself. */
    fun v1(participantId: String, name: String? = null): String =
        make(buildJsonObject {
            put("participantId", participantId)
            name?.let { put("name", it) }
        })

    /** A token with [payload] as its middle part. */
    fun make(payload: JsonObject): String {
        val header = buildJsonObject { put("alg", "none"); put("typ", "JWT") }
        return listOf(header.toString(), payload.toString(), "unsigned")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }

    /** The payload of [token], or null when it is not three parts with a JSON object in the middle. */
    internal fun payload(token: String?): TokenPayload? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3) return null
        return try {
            val json = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
            val participantId = json["participantId"]?.jsonPrimitive?.contentOrNull ?: return null
            TokenPayload(participantId, json["meetingId"]?.jsonPrimitive?.contentOrNull, json["name"]?.jsonPrimitive?.contentOrNull)
        } catch (e: Exception) {
            null
        }
    }
}

/** What a token says: who, and for v2 tokens in which meeting. */
internal data class TokenPayload(val participantId: String, val meetingId: String?, val name: String?)

/** `JsonArray` of strings. */
internal fun jsonArrayOf(values: Collection<String>) = JsonArray(values.map { JsonPrimitive(it) })
