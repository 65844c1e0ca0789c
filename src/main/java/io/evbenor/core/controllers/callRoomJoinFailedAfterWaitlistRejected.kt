/*
 * Passes a new error built from Join_Room_Failed to the given failure callback, directly within
 * the calling coroutine.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.callRoomJoinFailedAfterWaitlistRejected(
    onRoomJoinedFailedCallback: (DyteError) -> Unit,
) {
    onRoomJoinedFailedCallback(DyteError(MeetingErrorCodes.Join_Room_Failed))
}
