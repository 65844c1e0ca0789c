/*
 * Serializable inbound payload model, built on BasePayloadModel, whose only field is the required
 * id.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPluginDisabled(
    val id: String,
) : BasePayloadModel()
