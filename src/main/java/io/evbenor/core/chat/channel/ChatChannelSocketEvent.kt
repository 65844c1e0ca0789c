package io.evbenor.core.chat.channel

import io.evbenor.core.socket.socketservice.SocketServiceUtils

/**
 * Socket-service event ids of chat channels, `(2 shl 16) + slug`: CREATE_CHAT_CHANNEL = 0x20000.
 */
internal enum class ChatChannelSocketEvent(slug: Int) {
    CREATE_CHAT_CHANNEL(slug = 0),
    UPDATE_CHAT_CHANNEL(slug = 1),
    GET_CHANNEL_MEMBERS(slug = 2);

    /**
     * Must stay declared before id, as in SocketServiceUtils.PresetEvent.
     */
    private val base: Int = 0x0002
    /**
     * GET_CHANNEL_MEMBERS gives (2 shl 16) + 2 = 0x20002; slugs must stay unique under this base.
     */
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
