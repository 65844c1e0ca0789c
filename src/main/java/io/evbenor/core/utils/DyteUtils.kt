package io.evbenor.core.utils

import io.evbenor.core.models.DyteMeetingType

/**
 * Only CHAT meetings produce no audio or video; every other meeting type supports both.
 */
internal object DyteUtils {
    internal val DyteMeetingType.supportsAudioProduction: Boolean
        get() = this != DyteMeetingType.CHAT

    internal val DyteMeetingType.supportsVideoProduction: Boolean
        get() = this != DyteMeetingType.CHAT
}
