// Stand-in for the maker's socket.io client wrapper: its logging hook.
package io.evbenor.socketio

/**
 * Receives the client's log lines; the SDK forwards them to its own logger.
 */
interface ExternalLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}

/**
 * Where the socket.io client writes its log lines; nothing is written until a logger is set.
 */
object Logger {
    @Volatile
    private var externalLogger: ExternalLogger? = null

    fun setExternalLogger(logger: ExternalLogger) {
        externalLogger = logger
    }

    internal fun debug(message: String) {
        externalLogger?.debug(message)
    }
}
