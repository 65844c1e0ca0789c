package io.evbenor.core.chat.socketservice

import io.evbenor.core.socket.socketservice.SocketServiceUtils

/**
 * Socket-service event ids of room and peer chat, `(1 shl 16) + slug`: GET_MESSAGES = 0x10000.
 */
internal enum class ChatSocketEvent(slug: Int) {
    GET_MESSAGES(slug = 0),
    GET_PAGINATED_MESSAGES(slug = 1),
    SEND_MESSAGE_TO_ROOM(slug = 2),
    SEND_MESSAGE_TO_PEERS(slug = 3),
    SEND_MESSAGE_TO_CHANNEL(slug = 4),
    GET_ALL_CHAT_CHANNELS(slug = 5);

    /**
     * Must stay declared before id, as in SocketServiceUtils.PresetEvent.
     */
    private val base: Int = 0x0001
    /**
     * SEND_MESSAGE_TO_CHANNEL gives (1 shl 16) + 4 = 0x10004; only the base keeps these ids apart
     * from the channel events' ids.
     */
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
