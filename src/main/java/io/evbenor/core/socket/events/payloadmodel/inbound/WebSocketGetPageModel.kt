/*
 * Serializable payload model holding peer id strings; a missing list decodes as empty.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketGetPageModel(
    val peerIds: List<String> = emptyList()
): BasePayloadModel()
