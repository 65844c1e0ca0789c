// Stand-in for the maker's SFU media client: the logging hook it writes through.
package io.evbenor.media.utils

/**
 * Receives the media client's log lines; the SDK forwards them to its own logger.
 */
interface IMediaClientLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
