/*
 * Passes chat room event codes and raw payloads unchanged to handleSocketServiceEvent.
 */
package io.evbenor.core.controllers

internal suspend fun ParticipantController.handleChatRoomEvent(event: Int, payload: ByteArray) {
    handleSocketServiceEvent(event, payload)
}
