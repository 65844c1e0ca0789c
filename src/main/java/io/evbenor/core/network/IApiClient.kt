/*
 * Declares the internal contract for the backend calls a meeting needs: session and participant
 * data, presets, ICE servers, plugins, recording, live streaming, per-peer IP details and log
 * upload. Every operation except getClient and apiBaseUrl is a suspend function, so callers must
 * invoke them from a coroutine.
 */
package io.evbenor.core.network

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient

internal interface IApiClient {
    val apiBaseUrl: String
    suspend fun getRoomNodeData(): MeetingSessionInfo
    suspend fun getParticipantInfo(): ParticipantInfo
    suspend fun getUserPreset(): UserPresetDataWrapper
    suspend fun getICEServers(): IceServersWrapper
    fun getClient(): HttpClient
    suspend fun getPlugins(): MultiplePluginResponse
    suspend fun getPluginDetails(pluginId: String): PluginResponse
    /**
     * Takes a plugin base URL rather than a plugin ID, so the caller must already hold that URL.
     */
    suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse
    suspend fun authorizePlugin(pluginId: String): PluginAuthResponse

    suspend fun startRecording(): RecordingInfo
    /**
     * Pause, resume and stop each require a RecordingInfo, which in this contract only
     * startRecording or getActiveRecording return.
     */
    suspend fun pauseRecording(recordingInfo: RecordingInfo)
    suspend fun resumeRecording(recordingInfo: RecordingInfo)
    suspend fun stopRecording(recordingInfo: RecordingInfo)
    suspend fun getActiveRecording(): RecordingInfo

    suspend fun getLiveStreamUrl(): String
    /**
     * Unlike the recording calls, start and stop take no arguments, so the caller passes no stream
     * handle back.
     */
    suspend fun startLiveStream()
    suspend fun stopLiveStream()

    /**
     * The result is nullable, so callers must handle having no details for the given peer.
     */
    suspend fun getIpDetails(peerId: String): IpDetailsResponsePayload?

    suspend fun uploadLogs(logs: PostDyteLogs)
}
