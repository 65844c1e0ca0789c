package io.evbenor.core

/**
 * Outcome of an operation: [Success] with its value or [Failure] with its error. Not
 * [kotlin.Result]: the failure side can be any type, such as [DyteError] or an exception.
 */
sealed class Result<out S, out F> {
    /**
     * Nothing as the failure type lets a Success stand for any Result<S, F>.
     */
    data class Success<out S>(val value: S) : Result<S, Nothing>()

    data class Failure<out F>(val value: F) : Result<Nothing, F>()
}
