/*
 * Runs the supplied room-joined callback once, inline, with no arguments.
 */
package io.evbenor.core.controllers

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.invokeRoomJoinedCallback(
    onRoomJoinedCallback: () -> Unit,
) {
    onRoomJoinedCallback()
}
