package io.evbenor.core.socket

/**
 * Carries the room node's acknowledgement for a NEW_CONSUMER push to the media layer, which calls
 * [onDone] once the consumer is set up. Null when the push asked for no acknowledgement.
 */
class NewConsumerCallback(val onDone: ((Any?) -> Unit)?)
