/*
 * Sends an Unknown_Error DyteError to the optional meeting-init-failure callback, if one is given.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun notifyMeetingUnknownError(onMeetingInitFailed: ((DyteError) -> Unit)?) =
    onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error))
