package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset

/**
 * Which chat channels (public, private, both or none) a participant may create and update.
 */
data class ChatChannelPermissions(
    val createPermission: ChatChannelPermission,
    val updatePermission: ChatChannelPermission,
) {
    /**
     * Constant names must match the preset's enum names, since conversion goes through valueOf.
     */
    enum class ChatChannelPermission {
        NONE,
        PRIVATE,
        PUBLIC,
        ALL,
    }

    companion object {
        /**
         * Null when the preset has no channel block.
         */
        internal fun getChatChannelPermissionsFromV2(participantPreset: ParticipantPreset): ChatChannelPermissions? {
            val channel = participantPreset.permissions.chat.channel ?: return null
            // valueOf throws if canCreate or canUpdate names a constant this enum lacks.
            return ChatChannelPermissions(
                createPermission = ChatChannelPermission.valueOf(channel.canCreate.name),
                updatePermission = ChatChannelPermission.valueOf(channel.canUpdate.name),
            )
        }
    }
}
