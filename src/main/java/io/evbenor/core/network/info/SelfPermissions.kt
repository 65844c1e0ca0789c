/*
 * Holds the current participant's permission groups and answers capability questions from them.
 * The companion object builds an instance from either a v1 UserPresetDataWrapper or a v2
 * ParticipantPreset, passing the input to each group's own factory. Only the v2 path fills
 * chatChannel and chatMessage; the v1 path leaves them null. toMap flattens the groups into a
 * string-keyed map. mediaRoomType is not set by either factory, so callers must assign it before
 * reading it.
 */
package io.evbenor.core.network.info

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.ParticipantPresetConfig
import io.evbenor.core.network.models.UserPresetDataWrapper
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

data class SelfPermissions(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val polls: PollPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val privateChat: PrivateChatPermissions,
    val waitingRoom: WaitingRoomPermissions,
    val liveStream: LiveStreamPermissions,
    val userConfig: ParticipantPresetConfig? = null,
    val chatChannel: ChatChannelPermissions? = null,
    val chatMessage: ChatMessagePermissions? = null
) {
    /**
     * Being lateinit, reading this before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var mediaRoomType: DyteMediaRoomType

    /**
     * Returns true when the preset allows video outright, or when the stage status is ON_STAGE or
     * ACCEPTED_TO_JOIN_STAGE, so a stage grant overrides the preset; for example, a non-ALLOWED
     * preset with ON_STAGE still returns true.
     */
    fun canPublishVideo(stageStatus: StageStatus): Boolean {
        val videoPermission = media.video.permission
        return videoPermission == DyteMediaPermission.ALLOWED ||
                stageStatus == StageStatus.ON_STAGE ||
                stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * Same rule as canPublishVideo, but it reads the flat media.audioPermission field instead of a
     * nested video object.
     */
    fun canPublishAudio(stageStatus: StageStatus): Boolean {
        val audioPermission = media.audioPermission
        return audioPermission == DyteMediaPermission.ALLOWED ||
                stageStatus == StageStatus.ON_STAGE ||
                stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    fun canCreatePoll(): Boolean = polls.canCreate

    fun canViewPoll(): Boolean = polls.canView

    fun canVoteOnPoll(): Boolean = polls.canVote

    fun closePlugins(): Boolean = plugins.canClose

    fun canStartPlugins(): Boolean = plugins.canLaunch

    fun canRecord(): Boolean = host.canTriggerRecording

    fun canSendChatText(): Boolean = chat.canSendText

    fun canSendChatFile(): Boolean = chat.canSendFiles

    /**
     * True when any one of the four host controls (mute audio, mute video, kick, pin) is granted.
     */
    fun canDoParticipantHostControls(): Boolean {
        return host.canMuteAudio || host.canMuteVideo
                || host.canKickParticipant
                || host.canPinParticipant
    }

    /**
     * privateChat, chatChannel and chatMessage are not included in the map, and the live stream
     * group goes under the lowercase key "livestream". "config" holds JSON text rather than a
     * nested map; it is the literal "null" when userConfig is null.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "miscellaneous" to miscellaneous.toMap(),
            "media" to media.toMap(),
            "plugins" to plugins.toMap(),
            "polls" to polls.toMap(),
            "chat" to chat.toMap(),
            "host" to host.toMap(),
            "waitingRoom" to waitingRoom.toMap(),
            "livestream" to liveStream.toMap(),
            "config" to Json.encodeToString(ParticipantPresetConfig.serializer().nullable, userConfig)
        )
    }

    companion object {
        internal fun getParticipantPermissionsFromV1(
            userPresetData: UserPresetDataWrapper
        ): SelfPermissions {

            // Throws IllegalArgumentException when data, preset or permissions is missing. Because
            // permissions is reached through that chain, passing this check also proves that data
            // and preset are non-null.
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not enough data to build participant permissions from v1")

            // Only this factory receives the extracted permissions object; every other group
            // factory is given the whole wrapper.
            val miscellaneous = MiscellaneousPermissions.createFromV1(permissions)
            val host = HostPermissions.getHostPermissionsFromV1(userPresetData)

            val plugins = PluginPermissions.getPluginPermissionsFromV1(userPresetData)

            val polls = PollPermissions.getPollPermissionsFromV1(userPresetData)

            val media = MediaPermissions.getMediaPermissionsFromV1(userPresetData)

            val chat = ChatPermissions.getChatPermissionsFromV1(userPresetData)
            val dm = PrivateChatPermissions.getChatPermissionsFromV1(userPresetData)

            // These non-null assertions cannot fail, because the permissions check above already
            // proved that data and preset exist.
            val userConfig = userPresetData.data!!.preset!!.config

            val waitingRoom = WaitingRoomPermissions.getPermissionsFromV1(userPresetData)
            val liveStream = LiveStreamPermissions.getLiveStreamPermissionsFromV1(userPresetData)

            // chatChannel and chatMessage keep their null defaults on the v1 path.
            return SelfPermissions(
                miscellaneous,
                host,
                plugins,
                polls,
                media,
                chat,
                dm,
                waitingRoom,
                liveStream,
                userConfig
            )
        }

        /**
         * There is no up-front validation here, unlike the v1 path; each group factory reads what
         * it needs directly from the preset.
         */
        internal fun getParticipantPermissionsFromV2(
            participantPreset: ParticipantPreset
        ): SelfPermissions {

            val miscellaneous = MiscellaneousPermissions.createFromV2(participantPreset)
            val host = HostPermissions.getHostPermissionsFromV2(participantPreset)
            val plugins = PluginPermissions.getPluginPermissionsFromV2(participantPreset)
            val polls = PollPermissions.getPollPermissionsFromV2(participantPreset)
            val media = MediaPermissions.getMediaPermissionsFromV2(participantPreset)
            val chat = ChatPermissions.getChatPermissionsFromV2(participantPreset)
            val dm = PrivateChatPermissions.getChatPermissionsFromV2(participantPreset)
            val waitingRoom = WaitingRoomPermissions.getPermissionsFromV2(participantPreset)
            val livestream = LiveStreamPermissions.getLiveStreamPermissionsFromV2(participantPreset)
            val userConfig = participantPreset.config
            val chatChannel = ChatChannelPermissions.getChatChannelPermissionsFromV2(participantPreset)
            val chatMessage = ChatMessagePermissions.getChatMessagePermissionsFromV2(participantPreset)

            return SelfPermissions(
                miscellaneous,
                host,
                plugins,
                polls,
                media,
                chat,
                dm,
                waitingRoom,
                livestream,
                userConfig,
                chatChannel,
                chatMessage
            )
        }
    }

}
