/*
 * Wraps the meeting backend's HTTP API for one participant session, using a single Ktor client
 * built once when the object is constructed. Each suspend method sends one or a few requests and
 * decodes the JSON reply into a model. The isV2AuthToken flag picks the API generation for each
 * call: v2 paths keyed by meetingId, or older paths keyed by orgId and roomName plus a GraphQL
 * query. getRoomNodeData first resolves the caller's location through getIpDetails, which tries a
 * primary lookup and then a legacy one, and embeds the result in the room request. Only the
 * location lookups catch exceptions, so network or decoding errors elsewhere reach the caller.
 */
package io.evbenor.core.network

import defaults.BuildKonfig

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.GraphQlRequest
import io.evbenor.core.network.models.GraphQlRequestVariables
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MeetingSessionDataResponseV1
import io.evbenor.core.network.models.MeetingSessionDataWrapper
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PauseRecordingModelV2
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginAuthorizationModel
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.RecordingResponseWrapper
import io.evbenor.core.network.models.RecordingResponseWrapperV2
import io.evbenor.core.network.models.ResumeRecordingModelV2
import io.evbenor.core.network.models.StartLiveStreamResponse
import io.evbenor.core.network.models.StartRecordingModel
import io.evbenor.core.network.models.StopLiveStreamResponse
import io.evbenor.core.network.models.StopRecordingModel
import io.evbenor.core.network.models.StopRecordingModelV2
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetRequestModel
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject

/**
 * Every constructor value is fixed for the instance's life and is built into URLs or bodies.
 * authToken is internal so it is visible across the module; it appears in the v1 participant query
 * string and in the user-preset body.
 */
class ApiClient(
    baseDomain: String,
    internal val authToken: String,
    private val peerId: String,
    private val roomName: String,
    private val meetingId: String,
    private val orgId: String,
    private val isV2AuthToken: Boolean,
) : IApiClient {
    /**
     * Prefixes baseDomain with the api subdomain over HTTPS, so every backend endpoint below
     * shares this host. Plugin config, log upload and location lookups go to other hosts.
     */
    private val baseUrl = "https://api.$baseDomain"

    override val apiBaseUrl: String
        get() = baseUrl

    companion object {
        /**
         * Only the v1 path of getRoomNodeData uses this query. The raw string would otherwise
         * treat a dollar sign as a template, so ${'$'} yields the literal dollar that GraphQL
         * variables need.
         */
        private const val GRAPHQL_ROOM_NODE_DATA_QUERY =
            """
      query Session(${'$'}roomName: String!, ${'$'}password: String, ${'$'}ipInformation: String) {
        session(roomName: ${'$'}roomName, password: ${'$'}password) {
          title,
          roomNodeLink(ipInformation: ${'$'}ipInformation),
          useHiveMedia,
          roomName,
          password
        }
      }
    """
    }

    /**
     * Built once per instance and shared by all calls. The logging plugin is installed only when
     * BuildKonfig.debuggable is true. defaultRequest is given this ApiClient instance, so its
     * settings apply to every request below.
     */
    internal val client =
        HttpClient {
            install(ContentNegotiation, contentNegotiationConfig)
            install(HttpTimeout, httpTimeoutConfig)
            if (BuildKonfig.debuggable) {
                install(Logging, loggingConfig)
            }
            defaultRequest(defaultRequestConfig(this@ApiClient))
        }

    val json = Json(builderAction = apiJsonBuilder)

    override fun getClient(): HttpClient = client

    /**
     * Order matters: the location lookup runs first and may return null, and both branches then
     * embed that result in the room request. In both branches a missing title or roomNodeLink
     * throws, while a missing useHive becomes false.
     */
    override suspend fun getRoomNodeData(): MeetingSessionInfo {
        val ipDetails = getIpDetails(peerId)

        if (isV2AuthToken) {
            val wrapper =
                client
                    .post("$baseUrl/v2/internals/rooms") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            buildJsonObject {
                                // When no location is known the body is an empty JSON object, not
                                // one with a null field.
                                if (ipDetails != null) {
                                    // Here the payload is nested as a JSON object, while the v1
                                    // branch sends it as an encoded string.
                                    put("ip_information", BaseApiService.json.encodeToJsonElement(IpDetailsResponsePayload.serializer(), ipDetails))
                                }
                            },
                        )
                    }.body<MeetingSessionDataWrapper>()

            return MeetingSessionInfo(
                wrapper.data.title
                    ?: throw Exception("Meeting title in room data is null"),
                wrapper.data.roomNodeLink
                    ?: throw Exception("Room node link must be non-null"),
                wrapper.data.useHive
                    ?: false,
            )
        } else {
            val request =
                GraphQlRequest(
                    query = GRAPHQL_ROOM_NODE_DATA_QUERY,
                    variables =
                        GraphQlRequestVariables(
                            roomName = roomName,
                            password = "",
                            ipInformation = BaseApiService.json.encodeToString(IpDetailsResponsePayload.serializer(), ipDetails ?: IpDetailsResponsePayload()),
                        ),
                )

            val dataWrapper =
                client
                    .post("$baseUrl/graphql") {
                        contentType(ContentType.Application.Json)
                        setBody(request)
                    }
                    .body<MeetingSessionDataResponseV1>()

            return MeetingSessionInfo(
                dataWrapper.data.session.title ?: throw Exception("Meeting title in room data is null"),
                dataWrapper.data.session.roomNodeLink ?: throw Exception("Room node link must be non-null"),
                dataWrapper.data.session.useHive ?: false,
            )
        }
    }

    override suspend fun getICEServers(): IceServersWrapper {
        return client.get("$baseUrl/iceservers").body<IceServersWrapper>()
    }

    /**
     * The v2 path needs one request. The v1 path makes two in sequence, basic user details and
     * then getUserPreset, and combines them.
     */
    override suspend fun getParticipantInfo(): ParticipantInfo {
        if (isV2AuthToken) {
            return ParticipantInfo.getParticipantInfoFromV2(
                client
                    .get("$baseUrl/v2/internals/participant-details")
                    .body<UserDataWrapper>(),
            )
        } else {
            return ParticipantInfo.getParticipantInfoFromV1(
                client
                    .get("$baseUrl/auth/basicUserDetails?authToken=$authToken")
                    .body<UserDataWrapperV1>(),
                getUserPreset(),
            )
        }
    }

    /**
     * The body carries authToken, a fixed client type and version label, and roomName.
     */
    override suspend fun getUserPreset(): UserPresetDataWrapper {
        return client
            .post("$baseUrl/v1/userpreset") {
                contentType(ContentType.Application.Json)
                setBody(
                    UserPresetRequestModel(
                        authToken,
                        "CLIENT_APP",
                        roomName,
                        "0.5.0",
                    ),
                )
            }
            .body<UserPresetDataWrapper>()
    }

    /**
     * v2 sends meetingId in the body and reads the id at data.id. v1 posts with no body to an org
     * and room path and reads it nested at data.recording.id.
     */
    override suspend fun startRecording(): RecordingInfo {
        if (isV2AuthToken) {
            return RecordingInfo(
                client
                    .post("$baseUrl/v2/recordings") {
                        contentType(ContentType.Application.Json)
                        setBody(StartRecordingModel(meetingId))
                    }
                    .body<RecordingResponseWrapperV2>()
                    .data
                    .id,
            )
        } else {
            return RecordingInfo(
                client
                    .post("$baseUrl/v1/organizations/$orgId/rooms/$roomName/recording") {
                        contentType(ContentType.Application.Json)
                    }
                    .body<RecordingResponseWrapper>()
                    .data
                    .recording
                    .id,
            )
        }
    }

    /**
     * The response is not read. v1 meetings send no request and only log a warning;
     * resumeRecording follows the same pattern.
     */
    override suspend fun pauseRecording(recordingInfo: RecordingInfo) {
        if (isV2AuthToken) {
            client
                .put("$baseUrl/v2/recordings/${recordingInfo.id}") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        PauseRecordingModelV2(
                            "pause",
                        ),
                    )
                }
        } else {
            DyteLogger.warn("pause recording not supported in v1 meetings")
        }
    }

    override suspend fun resumeRecording(recordingInfo: RecordingInfo) {
        if (isV2AuthToken) {
            client
                .put("$baseUrl/v2/recordings/${recordingInfo.id}") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        ResumeRecordingModelV2(
                            "resume",
                        ),
                    )
                }
        } else {
            DyteLogger.warn("resume recording not supported in v1 meetings")
        }
    }

    /**
     * Unlike pause and resume, stop has a v1 form: a PUT to the org and room recording path by id.
     */
    override suspend fun stopRecording(recordingInfo: RecordingInfo) {
        if (isV2AuthToken) {
            client
                .put("$baseUrl/v2/recordings/${recordingInfo.id}") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        StopRecordingModelV2(
                            "stop",
                        ),
                    )
                }
        } else {
            client
                .put("$baseUrl/v1/organizations/$orgId/rooms/$roomName/recordings/${recordingInfo.id}") {
                    contentType(ContentType.Application.Json)
                    setBody(StopRecordingModel("stop"))
                }
        }
    }

    /**
     * The response shapes match startRecording: data.id for v2 and data.recording.id for v1.
     */
    override suspend fun getActiveRecording(): RecordingInfo {
        if (isV2AuthToken) {
            return RecordingInfo(
                client
                    .get("$baseUrl/v2/recordings/active-recording/$meetingId") {
                        contentType(ContentType.Application.Json)
                    }
                    .body<RecordingResponseWrapperV2>()
                    .data
                    .id,
            )
        } else {
            return RecordingInfo(
                client
                    .get("$baseUrl/v1/organizations/$orgId/rooms/$roomName/active-recording/") {
                        contentType(ContentType.Application.Json)
                    }
                    .body<RecordingResponseWrapper>()
                    .data
                    .recording
                    .id,
            )
        }
    }

    /**
     * The plugin endpoints use v2 paths whatever the value of isV2AuthToken.
     */
    override suspend fun getPlugins(): MultiplePluginResponse {
        val url = "$baseUrl/v2/plugins/user"

        return client.get(url) {
            contentType(ContentType.Application.Json)
        }
            .body<MultiplePluginResponse>()
    }

    override suspend fun getPluginDetails(pluginId: String): PluginResponse {
        val url = "$baseUrl/v2/plugins/view/$pluginId"

        return client.get(url) {
            contentType(ContentType.Application.Json)
        }
            .body<PluginResponse>()
    }

    override suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse {
        // The request goes to pluginBaseUrl, not baseUrl, with a fixed file name added after a
        // slash. A pluginBaseUrl that already ends in a slash therefore gives a double slash.
        return client.get("$pluginBaseUrl/dyte-config.json") {
            contentType(ContentType.Application.Json)
        }
            .body<PluginConfigResponse>()
    }

    override suspend fun authorizePlugin(pluginId: String): PluginAuthResponse {
        val url = "$baseUrl/v2/plugins/authorize/$pluginId"

        return client.post(url) {
            contentType(ContentType.Application.Json)
            // The authorization is scoped to this room and this peer.
            setBody(PluginAuthorizationModel(roomName, peerId))
        }
            .body<PluginAuthResponse>()
    }

    override suspend fun uploadLogs(logs: PostDyteLogs) {
        // Logs go to a separate host, and the reply is ignored.
        client.post("https://logs.sdkvendor.example/otel/logs") {
            contentType(ContentType.Application.Json)
            setBody(logs)
        }
    }

    /**
     * Reads only data.url from the active livestream of this meeting.
     */
    override suspend fun getLiveStreamUrl(): String {
        return client.get(
            "$baseUrl/v2/meetings/$meetingId/active-livestream",
        ).body<ActiveLiveStreamResponse>().data.url
    }

    override suspend fun startLiveStream() {
        // The decoded reply is discarded, but decoding still throws if the body does not match the
        // model. stopLiveStream behaves the same way.
        client.post(
            "$baseUrl/v2/meetings/$meetingId/livestreams",
        ).body<StartLiveStreamResponse>()
    }

    override suspend fun stopLiveStream() {
        client.post(
            "$baseUrl/v2/meetings/$meetingId/active-livestream/stop",
        ).body<StopLiveStreamResponse>()
    }

    /**
     * Never throws. Network failures, unusable answers and decode failures all end in null or in
     * the legacy lookup.
     */
    override suspend fun getIpDetails(peerId: String): IpDetailsResponsePayload? {
        // runCatching turns a thrown network error into null, which sends control to the legacy
        // lookup.
        val response = runCatching { client.get("https://location.sdkvendor.example") }.getOrNull()
        // A null response or status makes the range check false, so response is non-null inside
        // this block and the !! below cannot fail.
        if (response?.status?.value in (200..299)) {
            // If the reply is 2xx but its body does not decode, the method returns null at once
            // and the legacy service is not asked.
            val payload =
                runCatching {
                    BaseApiService.json.decodeFromString(
                        IpDetailsResponsePayload.serializer(),
                        response!!.bodyAsText(),
                    )
                }.getOrNull() ?: return null
            // A payload whose location is 5 characters or fewer, for example 3, is not returned
            // and falls through to the legacy lookup.
            if (payload.location.length > 5) {
                return payload
            }
        }
        // No usable answer from the primary lookup: ask the legacy location service
        return getLegacyLocation()
    }

    /**
     * Sends the class's peerId in the query. Any thrown request or decode failure yields null.
     */
    private suspend fun getLegacyLocation(): IpDetailsResponsePayload? {
        val response =
            runCatching {
                client.post("https://location-legacy.sdkvendor.example/?token=YOUR_LOCATION_TOKEN&peerId=$peerId")
            }.getOrNull()

        // Only exactly 200 counts as success here, unlike the 2xx range above, so a 204 reply
        // returns null.
        if (response?.status?.value == 200) {
            return runCatching {
                BaseApiService.json.decodeFromString(
                    IpDetailsResponsePayload.serializer(),
                    response.bodyAsText(),
                )
            }.getOrNull()
        }
        return null
    }
}
