package io.evbenor.core.chat.models

/**
 * Changes to a chat channel; a null field keeps the channel's current value.
 */
data class ChatChannelUpdateParams(
    val displayName: String? = null,
    val displayPictureUrl: String? = null,
    val visibility: ChatChannel.ChannelVisibility? = null,
    val memberIds: List<String>? = null,
)
