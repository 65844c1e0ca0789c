package io.evbenor.core.feat

/**
 * A chat message carrying text.
 *
 * @suppress
 */

class DyteTextMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val message: String,
    time: String,
    channelId: String? = null
) : DyteChatMessage(
    userId = userId,
    displayName = displayName,
    read = read,
    pluginId = pluginId,
    type = DyteMessageType.TEXT,
    time = time,
    channelId
)
