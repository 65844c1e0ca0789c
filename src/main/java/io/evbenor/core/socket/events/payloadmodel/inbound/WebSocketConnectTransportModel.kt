/*
 * Serializable payload with a required id and a producing flag that decodes as false when absent.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConnectTransportModel(
    val id: String,
    val producing: Boolean = false
) : BasePayloadModel()
