// Stand-in for the maker's socket-service client: why a request failed.
package io.evbenor.sockrates.client

/**
 * Why a `send` or `requestResponse` call failed.
 */
sealed class RequestResponseFailureReason {
    /** No frame with the request's message id arrived within [timeoutInMillis]. */
    data class ResponseTimeout(val timeoutInMillis: Long) : RequestResponseFailureReason()

    /** The socket was not open, or closed before the reply came. */
    data object SocketNotConnected : RequestResponseFailureReason()

    /** Any other failure, e.g. the client was cleared while the request waited. */
    data class Other(val message: String) : RequestResponseFailureReason()
}
