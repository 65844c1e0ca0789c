package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Body of the v2 `POST /v2/recordings`.
 */
@Serializable
data class StartRecordingModel(
    val meetingId: String,
)

/**
 * Body of the v2 `PUT /v2/recordings/{id}` that pauses: `{"action": "pause"}`.
 */
@Serializable
data class PauseRecordingModelV2(
    val action: String,
)

/**
 * Body of the v2 `PUT /v2/recordings/{id}` that resumes: `{"action": "resume"}`.
 */
@Serializable
data class ResumeRecordingModelV2(
    val action: String,
)

/**
 * Body of the v2 `PUT /v2/recordings/{id}` that stops: `{"action": "stop"}`.
 */
@Serializable
data class StopRecordingModelV2(
    val action: String,
)

/**
 * Body of the v1 `PUT /v1/organizations/{org}/rooms/{room}/recordings/{id}`: `{"action": "stop"}`.
 */
@Serializable
data class StopRecordingModel(
    val action: String,
)

/**
 * v2 reply of start and of the active recording: `{"data": {"id": ...}}`.
 */
@Serializable
data class RecordingResponseWrapperV2(
    val data: RecordingData,
)

/**
 * v1 reply of start and of the active recording: `{"data": {"recording": {"id": ...}}}`.
 */
@Serializable
data class RecordingResponseWrapper(
    val data: RecordingResponseData,
) {
    /**
     * Nested one level deeper than the v2 reply, so the id sits at data.recording.id.
     */
    @Serializable
    data class RecordingResponseData(
        val recording: RecordingData,
    )
}

/**
 * Used by both versions. id has no default, so a reply without it fails to decode.
 */
@Serializable
data class RecordingData(
    val id: String,
)
