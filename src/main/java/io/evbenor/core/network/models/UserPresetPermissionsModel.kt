/*
 * Mirrors the v1 preset permission object for kotlinx.serialization. Each property defaults to
 * null, so a reply that omits any key still decodes. Chat, production, plugins and polls are
 * sub-objects, each a nested type with the same all-null defaults.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Permissions of a v1 preset. Every field may be absent; the permission factories read an absent
 * flag as not granted. stageAccess and recorderType carry constant names of DyteMediaPermission and
 * RecorderType.
 */
@Serializable
data class UserPresetPermissionsModel(
    val waitingRoomType: WaitingRoomType? = null,
    val chat: ChatPermissionsModel? = null,
    val canDisableParticipantAudio: Boolean? = null,
    val canDisableParticipantVideo: Boolean? = null,
    val kickParticipant: Boolean? = null,
    val pinParticipant: Boolean? = null,
    val canRecord: Boolean? = null,
    val acceptWaitingRequests: Boolean? = null,
    val produce: ProduceModel? = null,
    val plugins: PluginsModel? = null,
    val polls: PollsModel? = null,
    val canEditDisplayName: Boolean? = null,
    val hiddenParticipant: Boolean? = null,
    val recorderType: String? = null,
    val canSpotlight: Boolean? = null,
    val stageEnabled: Boolean? = null,
    val stageAccess: String? = null,
) {
    /**
     * Public and private chat rights sit in separate optional blocks, and either may be null on
     * its own.
     */
    @Serializable
    data class ChatPermissionsModel(
        val chatPublicProps: ChatPublicProps? = null,
        val chatPrivateProps: ChatPrivateProps? = null,
    )

    @Serializable
    data class ChatPublicProps(
        val canSend: Boolean? = null,
        val text: Boolean? = null,
        val files: Boolean? = null,
    )

    @Serializable
    data class ChatPrivateProps(
        val text: Boolean? = null,
        val files: Boolean? = null,
    )

    /**
     * Audio and video are plain flags, but screenshare is a nested object whose allow flag carries
     * the grant. getVideoPermissionsFromV1 treats a null video like false.
     */
    @Serializable
    data class ProduceModel(
        val audio: Boolean? = null,
        val video: Boolean? = null,
        val screenshare: ScreenshareModel? = null,
    )

    @Serializable
    data class ScreenshareModel(
        val allow: Boolean? = null,
    )

    /**
     * Rights to close and start plugins and to edit their access lists. Each stays null when its
     * key is absent.
     */
    @Serializable
    data class PluginsModel(
        val canClose: Boolean? = null,
        val canStart: Boolean? = null,
        val canEditAcl: Boolean? = null,
    )

    @Serializable
    data class PollsModel(
        val canCreate: Boolean? = null,
        val canVote: Boolean? = null,
        val canView: Boolean? = null,
    )
}
