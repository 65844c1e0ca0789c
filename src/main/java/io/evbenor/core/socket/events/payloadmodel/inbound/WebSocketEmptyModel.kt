/*
 * Serializable payload model with one nullable string field that decodes to null when absent.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketEmptyModel(
    val any:String? = null
): BasePayloadModel()
