package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Reply to CREATE_WEB_RTC_TRANSPORT: the transport the room node created.
 */
@Serializable
data class WebRtcCreateTransportModel(
    val id: String,
) : BasePayloadModel()
