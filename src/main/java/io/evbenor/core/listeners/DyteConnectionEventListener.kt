package io.evbenor.core.listeners

/**
 * Connection state of the meeting room's socket. All callbacks default to no-ops.
 */
interface DyteConnectionEventListener : ExternalEventListener {
  /**
   * Each callback marks one step of the room socket's connection and carries no payload.
   */
  fun onConnectingToMeetingRoom() {}

  fun onConnectedToMeetingRoom() {}

  fun onMeetingRoomConnectionFailed() {}

  fun onDisconnectedFromMeetingRoom() {}

  fun onReconnectingToMeetingRoom() {}

  fun onReconnectedToMeetingRoom() {}
}
