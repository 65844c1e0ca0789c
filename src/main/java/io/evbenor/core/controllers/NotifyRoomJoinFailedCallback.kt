/*
 * Wraps a failure callback so that invoking the object reports a room-join failure with the fixed
 * error code Join_Room_Failed.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

private class NotifyRoomJoinFailedCallback(val onRoomJoinedFailedCallback: (error: DyteError) -> Unit) {
    suspend operator fun invoke() {
        onRoomJoinedFailedCallback(DyteError(MeetingErrorCodes.Join_Room_Failed))
    }
}
