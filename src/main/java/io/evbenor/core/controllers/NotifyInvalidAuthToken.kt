/*
 * Reports an invalid auth token as a DyteError to the optional failure callback; null skips it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun notifyInvalidAuthToken(onMeetingInitFailed: ((DyteError) -> Unit)?) =
    onMeetingInitFailed?.invoke(
        DyteError(MeetingErrorCodes.Invalid_Auth_Token),
    )
