/*
 * Releases a controller's SFU media in order: consumers, then producers, then transport.
 */
package io.evbenor.core.controllers

internal suspend fun disconnectMedia(controller: RoomNodeController) {
    with(controller.controllerContainer.sfuUtils) {
        cleanupConsumers()
        cleanupProducers()
        cleanupTransport()
    }
}
