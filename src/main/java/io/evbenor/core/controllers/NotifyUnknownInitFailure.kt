/*
 * Sends an Unknown_Error DyteError to the optional init-failure callback, if one is given.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun notifyUnknownInitFailure(onInitFailed: ((DyteError) -> Unit)?) =
    onInitFailed?.invoke(
        DyteError(MeetingErrorCodes.Unknown_Error),
    )
