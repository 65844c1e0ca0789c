package io.evbenor.core.socket

import io.evbenor.core.observability.DyteLogger
import io.evbenor.socketio.ExternalLogger

/**
 * Forwards the socket.io client's log lines to DyteLogger at the same level.
 */
internal class ExternalLoggerAdapter : ExternalLogger {
    /**
     * Each level maps to the same DyteLogger level, and messages pass through unchanged.
     */
    override fun debug(message: String) {
        DyteLogger.debug(message)
    }

    override fun info(message: String) {
        DyteLogger.info(message)
    }

    override fun warn(message: String) {
        DyteLogger.warn(message)
    }

    override fun error(message: String) {
        DyteLogger.error(message)
    }
}
