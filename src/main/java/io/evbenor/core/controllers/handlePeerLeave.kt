/*
 * Handles a peer leaving by cleaning up that participant's consumers through hiveUtils.
 */
package io.evbenor.core.controllers

internal suspend fun HiveController.handlePeerLeave(participantId: String) {
    hiveUtils.cleanupConsumers(participantId)
}
