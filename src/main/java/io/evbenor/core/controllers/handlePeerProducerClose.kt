/*
 * Closes the consumer with the given id; a null id does nothing.
 */
package io.evbenor.core.controllers

internal suspend fun HiveController.handlePeerProducerClose(consumerId: String?) {
    consumerId?.let {
        hiveUtils.closeConsumer(it, null)
    }
}
