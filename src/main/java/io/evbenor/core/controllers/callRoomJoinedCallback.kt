/*
 * Calls the given room-joined callback once, directly in the calling coroutine.
 */
package io.evbenor.core.controllers

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.callRoomJoinedCallback(
    onRoomJoinedCallback: () -> Unit,
) {
    onRoomJoinedCallback()
}
