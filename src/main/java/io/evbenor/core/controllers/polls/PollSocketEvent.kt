package io.evbenor.core.controllers.polls

import io.evbenor.core.socket.socketservice.SocketServiceUtils

/**
 * Socket-service event ids of polls, `(3 shl 16) + slug`: CREATE_POLL = 0x30000.
 */
internal enum class PollSocketEvent(slug: Int) {
    /**
     * Each slug becomes part of the event id, so slugs must stay distinct. By the formula above,
     * VOTE_POLL is 0x30003.
     */
    CREATE_POLL(slug = 0),
    UPDATE_POLL(slug = 1),
    GET_POLLS(slug = 2),
    VOTE_POLL(slug = 3);

    /**
     * Must stay declared before id, as in SocketServiceUtils.PresetEvent.
     */
    private val base: Int = 0x0003
    /**
     * Property initializers run in declaration order, so base already holds its value here.
     */
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
