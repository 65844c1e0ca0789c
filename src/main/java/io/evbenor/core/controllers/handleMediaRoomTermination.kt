package io.evbenor.core.controllers

/**
 * The media room's termination is handled by rejoining, not by leaving.
 */
private suspend fun HiveController.handleMediaRoomTermination() {
    reJoinRoom()
}
