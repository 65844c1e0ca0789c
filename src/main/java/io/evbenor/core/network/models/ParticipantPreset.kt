package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A v2 participant preset, as `data.preset` of `GET /v2/internals/participant-details`. Keys are
 * snake_case and, unlike v1, every field is required. Permission values that name a constant
 * (waiting_room_type, recorder_type, stage_access, can_produce) travel as strings.
 */
@Serializable
data class ParticipantPreset(
    val name: String,
    val config: ParticipantPresetConfig,
    val permissions: ParticipantPresetPermissions,
    val ui: UserPresetUI,
)

/**
 * Meeting layout of a preset, shared by v1 and v2. view_type is a DyteMeetingType name
 * ("GROUP_CALL", "WEBINAR", ...).
 */
@Serializable
data class ParticipantPresetConfig(
    @SerialName("view_type")
    val viewType: String,
    @SerialName("max_screenshare_count")
    val maxScreenShareCount: Int,
    @SerialName("streams_config")
    val streamsConfig: StreamsConfig,
) {
    /**
     * Videos per grid page, by platform.
     */
    @Serializable
    data class StreamsConfig(
        val mobile: Int,
    )
}

/**
 * waiting_room_type is a WaitingRoomType name, recorder_type a RecorderType name and stage_access a
 * DyteMediaPermission name.
 */
@Serializable
data class ParticipantPresetPermissions(
    @SerialName("waiting_room_type")
    val waitingRoomType: String,
    val chat: ParticipantChatPreset,
    @SerialName("disable_participant_audio")
    val disableParticipantAudio: Boolean,
    @SerialName("disable_participant_video")
    val disableParticipantVideo: Boolean,
    @SerialName("kick_participant")
    val kickParticipant: Boolean,
    @SerialName("pin_participant")
    val pinParticipant: Boolean,
    @SerialName("can_record")
    val canRecord: Boolean,
    @SerialName("can_livestream")
    val canLivestream: Boolean,
    @SerialName("can_accept_production_requests")
    val canAcceptProductionRequests: Boolean,
    @SerialName("accept_waiting_requests")
    val acceptWaitingRequests: Boolean,
    val media: ParticipantMediaPreset,
    val plugins: ParticipantPluginPreset,
    val polls: ParticipantPollPreset,
    @SerialName("can_edit_display_name")
    val canEditDisplayName: Boolean,
    @SerialName("hidden_participant")
    val hiddenParticipant: Boolean,
    @SerialName("recorder_type")
    val recorderType: String,
    @SerialName("can_spotlight")
    val canSpotlight: Boolean,
    @SerialName("stage_enabled")
    val stageEnabled: Boolean,
    @SerialName("stage_access")
    val stageAccess: String,
)

/**
 * can_produce of each kind is a DyteMediaPermission name.
 */
@Serializable
data class ParticipantMediaPreset(
    val audio: MediaProducePreset,
    val video: MediaProducePreset,
    val screenshare: MediaProducePreset,
) {
    /**
     * can_produce is required for audio, video and screenshare alike. VideoPermissions reads it
     * with valueOf, which throws for any name other than ALLOWED, NOT_ALLOWED or CAN_REQUEST, so a
     * new server value fails that build.
     */
    @Serializable
    data class MediaProducePreset(
        @SerialName("can_produce")
        val canProduce: String,
    )
}

/**
 * Public (room) chat rights of a v2 preset.
 */
@Serializable
data class PublicChatPreset(
    @SerialName("can_send")
    val canSend: Boolean,
    val text: Boolean,
    val files: Boolean,
)

/**
 * Private (direct) chat rights of a v2 preset.
 */
@Serializable
data class PrivateChatPreset(
    val text: Boolean,
    val files: Boolean,
)

/**
 * Per-plugin settings of a preset, keyed by plugin id in the plugins block.
 */
@Serializable
data class PluginConfig(
    @SerialName("access_control")
    val accessControl: String,
)
