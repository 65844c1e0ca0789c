package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * Application data attached to a consumer; the SDK reads none of it.
 */
@Serializable
class ConsumerAppData
