package io.evbenor.core.chat.models

import io.evbenor.core.feat.DyteChatMessage

/**
 * A chat channel of a CHAT meeting, as shown to the app.
 *
 * @param unreadMessageCount messages received in the channel since it was loaded
 * @param memberIds user ids of the members
 */
data class ChatChannel(
    val id: String,
    val displayName: String,
    val displayPictureUrl: String?,
    val visibility: ChannelVisibility,
    val isDirectMessage: Boolean,
    val latestMessage: DyteChatMessage?,
    val unreadMessageCount: Long,
    val memberIds: List<String>,
) {
    /**
     * There are only these two values; a new one must also be handled wherever channels are
     * created or updated.
     */
    enum class ChannelVisibility {
        PUBLIC,
        PRIVATE,
    }
}
