/*
 * Reports a failed room join by calling the given callback once with a fresh Join_Room_Failed
 * error, inside the calling coroutine.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.callRoomJoinFailedCallback(
    onRoomJoinedFailedCallback: (DyteError) -> Unit,
) {
    onRoomJoinedFailedCallback(DyteError(MeetingErrorCodes.Join_Room_Failed))
}
