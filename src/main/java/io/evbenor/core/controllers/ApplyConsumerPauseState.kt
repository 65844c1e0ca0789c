/*
 * Mirrors a producer's pause flag onto a consumer, pausing or resuming it before reporting the
 * change to hiveUtils by consumer id.
 */
package io.evbenor.core.controllers

import io.evbenor.media.hive.HiveConsumer
import media.ProducerState

internal suspend fun HiveController.applyConsumerPauseState(
    producerState: ProducerState,
    consumer: HiveConsumer,
) {
    if (producerState.pause) {
        consumer.pause()
        hiveUtils.handlePauseConsumer(consumer.id)
    } else {
        consumer.resume()
        hiveUtils.handleResumeConsumer(consumer.id)
    }
}
