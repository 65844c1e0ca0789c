/*
 * Sends a DyteError with the Meeting_Init_Failed code to the optional init-failure callback; a
 * null callback skips it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun notifyMeetingInitFailed(onInitFailed: ((DyteError) -> Unit)?) =
    onInitFailed?.invoke(
        DyteError(
            MeetingErrorCodes.Meeting_Init_Failed,
        ),
    )
