package io.evbenor.core.socket

/**
 * Query parameters of a room-node socket; the socket URL already carries them.
 */
internal class SocketOptions(val params: Map<String, String>)
