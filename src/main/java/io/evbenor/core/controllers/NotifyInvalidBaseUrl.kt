/*
 * Reports an invalid base URL as a DyteError to the optional failure callback; null skips it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun notifyInvalidBaseUrl(onMeetingInitFailed: ((DyteError) -> Unit)?) =
    onMeetingInitFailed?.invoke(
        DyteError(MeetingErrorCodes.Invalid_Base_Url),
    )
