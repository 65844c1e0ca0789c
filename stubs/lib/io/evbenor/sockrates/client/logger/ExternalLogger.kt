// Stand-in for the maker's socket-service client: the logging hook the client writes through.
package io.evbenor.sockrates.client.logger

/**
 * Receives the client's log lines; the SDK forwards them to its own logger.
 */
interface ExternalLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
