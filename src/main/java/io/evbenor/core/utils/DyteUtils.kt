/*
 * Decides which media a meeting can produce from its type: every type except CHAT supports both
 * audio and video production.
 */
package io.evbenor.core.utils

import io.evbenor.core.models.DyteMeetingType

internal object DyteUtils {
    internal fun getSupportsAudioProduction(meetingType: DyteMeetingType): Boolean =
        meetingType != DyteMeetingType.CHAT

    internal fun getSupportsVideoProduction(meetingType: DyteMeetingType): Boolean =
        meetingType != DyteMeetingType.CHAT
}
