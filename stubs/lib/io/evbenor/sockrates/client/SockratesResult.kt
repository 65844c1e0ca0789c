// Stand-in for the maker's socket-service client: the result of its calls.
package io.evbenor.sockrates.client

/**
 * Outcome of a client call: [Success] with a value or [Failure] with a reason.
 */
sealed class SockratesResult<out T, out E> {
    data class Success<out T>(val value: T) : SockratesResult<T, Nothing>()

    data class Failure<out E>(val reason: E) : SockratesResult<Nothing, E>()
}
