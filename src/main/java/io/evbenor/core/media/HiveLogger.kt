package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.utils.IMediaClientLogger

/**
 * Forwards the SFU media client's logging to DyteLogger at the same level.
 */
internal class HiveLogger : IMediaClientLogger {
    /**
     * Levels map one to one with no prefix, so lines read as the media client wrote them.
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
