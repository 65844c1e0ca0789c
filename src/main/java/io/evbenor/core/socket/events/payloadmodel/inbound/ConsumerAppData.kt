package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * Application data attached to a consumer: whether it carries a screen share.
 */
@Serializable
class ConsumerAppData(val screenShare: Boolean = false)
