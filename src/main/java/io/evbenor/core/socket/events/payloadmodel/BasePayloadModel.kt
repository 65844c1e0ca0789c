package io.evbenor.core.socket.events.payloadmodel

/**
 * Parent of the room-node payload models that the response parser hands out. It is not itself
 * serializable, so it keeps the no-argument constructor its serializable subclasses need.
 */
abstract class BasePayloadModel
