/*
 * Starts media by asking the given room node controller to join the room.
 */
package io.evbenor.core.controllers

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.connectMedia(controller: IRoomNodeController) {
    controller.joinRoom()
}
