/*
 * Responds to termination of the media room by rejoining it through reJoinRoom.
 */
package io.evbenor.core.controllers

internal suspend fun HiveController.handleMediaRoomTermination() {
    reJoinRoom()
}
