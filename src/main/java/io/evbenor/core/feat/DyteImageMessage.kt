package io.evbenor.core.feat

/**
 * @suppress
 */

class DyteImageMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val link: String,
    time: String,
    channelId: String? = null
) : DyteChatMessage(
    userId = userId,
    displayName = displayName,
    read = read,
    pluginId = pluginId,
    type = DyteMessageType.IMAGE,
    time = time,
    channelId
)
