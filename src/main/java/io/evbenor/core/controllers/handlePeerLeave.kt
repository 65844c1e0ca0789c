package io.evbenor.core.controllers

/**
 * When a peer leaves, this only releases that peer's consumers.
 */
private suspend fun HiveController.handlePeerLeave(participantId: String) {
    hiveUtils.cleanupConsumers(participantId)
}
