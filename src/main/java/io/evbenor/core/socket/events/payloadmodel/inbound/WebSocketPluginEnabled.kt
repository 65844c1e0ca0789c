/*
 * Serializable inbound payload pairing a required id with enabledBy, which falls back to an empty
 * string when the input omits it.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPluginEnabled(
    val id: String,
    val enabledBy: String = "",
) : BasePayloadModel()
