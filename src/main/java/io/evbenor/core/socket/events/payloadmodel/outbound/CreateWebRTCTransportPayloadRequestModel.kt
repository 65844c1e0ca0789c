package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Payload of CREATE_WEB_RTC_TRANSPORT: whether the transport sends ([producing]) or receives
 * ([consuming]) media, and whether it must use TCP.
 */
@Serializable
data class CreateWebRTCTransportPayloadRequestModel(
    val forceTcp: Boolean,
    val producing: Boolean,
    val consuming: Boolean,
)
