package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset

/**
 * Whose chat messages a participant may delete and edit, and for how long after sending.
 */
data class ChatMessagePermissions(
    val canDelete: ChatMessagePermission,
    val canEdit: ChatMessagePermission,
    val deleteCutoffTimeSeconds: Long,
    val editCutoffTimeSeconds: Long,
) {
    /**
     * Constant names must match the preset's, since conversion goes through valueOf on name.
     */
    enum class ChatMessagePermission {
        NONE,
        SELF,
        ALL,
    }

    companion object {
        /**
         * Null when the preset has no message block.
         */
        internal fun getChatMessagePermissionsFromV2(participantPreset: ParticipantPreset): ChatMessagePermissions? {
            val message = participantPreset.permissions.chat.message ?: return null
            // Cutoffs are passed through in seconds, unconverted: 600 stays 600, not 600000 ms.
            return ChatMessagePermissions(
                canDelete = ChatMessagePermission.valueOf(message.canDelete.name),
                canEdit = ChatMessagePermission.valueOf(message.canEdit.name),
                deleteCutoffTimeSeconds = message.deleteCutoffTimeSeconds,
                editCutoffTimeSeconds = message.editCutoffTimeSeconds,
            )
        }
    }
}
