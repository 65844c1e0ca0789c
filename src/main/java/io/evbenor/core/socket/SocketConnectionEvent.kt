package io.evbenor.core.socket

/**
 * Connection changes of the room-node socket. Open rather than sealed: listeners match only the
 * states they act on.
 */
abstract class SocketConnectionEvent {
    /**
     * As data objects these states compare equal with == and print their own names.
     */
    data object Connected : SocketConnectionEvent()

    data object Connecting : SocketConnectionEvent()

    data object ConnectionFailed : SocketConnectionEvent()

    /**
     * [reason] is the socket.io disconnect reason; "io client disconnect" means this client closed
     * it.
     */
    data class Disconnected(val code: Int, val reason: String) : SocketConnectionEvent()

    data object Reconnected : SocketConnectionEvent()

    data class ReconnectionAttemptFailed(val attempt: Int) : SocketConnectionEvent()
}
