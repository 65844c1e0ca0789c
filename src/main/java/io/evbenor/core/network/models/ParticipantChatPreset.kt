/*
 * Holds a participant's chat permissions as kotlinx.serialization data: required public and
 * private presets plus optional channel and message presets.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Backticks let Kotlin keywords serve as property names, so the keys stay exactly public and
 * private; channel and message default to null when absent from input.
 */
@Serializable
data class ParticipantChatPreset(
    val `public`: PublicChatPreset,
    val `private`: PrivateChatPreset,
    val channel: ChatChannelPreset? = null,
    val message: ChatMessagePreset? = null,
) {
    /**
     * SerialName maps each property to a snake_case key such as can_create.
     */
    @Serializable
    data class ChatChannelPreset(
        @SerialName("can_create")
        val canCreate: ChannelPermission,
        @SerialName("can_delete")
        val canDelete: ChannelPermission,
        @SerialName("can_update")
        val canUpdate: ChannelPermission,
        @SerialName("can_read_all")
        val canReadAll: Boolean,
    ) {
        /**
         * Without SerialName, constants are encoded and decoded by their exact names, e.g. "ALL".
         */
        @Serializable
        enum class ChannelPermission {
            NONE,
            PRIVATE,
            PUBLIC,
            ALL,
        }
    }

    /**
     * Cutoff times are plain Long seconds with no range check, so any value decodes unchanged.
     */
    @Serializable
    data class ChatMessagePreset(
        @SerialName("can_delete")
        val canDelete: MessagePermission,
        @SerialName("can_edit")
        val canEdit: MessagePermission,
        @SerialName("delete_cutoff_time_seconds")
        val deleteCutoffTimeSeconds: Long,
        @SerialName("edit_cutoff_time_seconds")
        val editCutoffTimeSeconds: Long,
    ) {
        @Serializable
        enum class MessagePermission {
            NONE,
            SELF,
            ALL,
        }
    }
}
