package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Reply of `GET /v2/meetings/{meetingId}/active-livestream`: `{"data": {"url": ...}}`, the
 * playback URL.
 */
@Serializable
data class ActiveLiveStreamResponse(
    val data: ActiveLiveStreamData,
) {
    /**
     * url is required, so a reply without it fails decoding instead of giving a default.
     */
    @Serializable
    data class ActiveLiveStreamData(
        val url: String,
    )
}

/**
 * Reply of `POST /v2/meetings/{meetingId}/livestreams`; nothing is read, but it must be a JSON
 * object.
 */
@Serializable
class StartLiveStreamResponse

/**
 * Reply of `POST /v2/meetings/{meetingId}/active-livestream/stop`; nothing is read, but it must be
 * a JSON object.
 */
@Serializable
class StopLiveStreamResponse
