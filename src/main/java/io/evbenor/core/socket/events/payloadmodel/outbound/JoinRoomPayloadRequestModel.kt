package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import kotlinx.serialization.Serializable

/**
 * Payload of JOIN_ROOM, filled in field by field before sending.
 */
@Serializable
class JoinRoomPayloadRequestModel {
    /**
     * Fields left at their defaults are left out of the JSON when the Json instance does not
     * encode defaults.
     */
    var device: Device? = null
    var displayName: String? = null
    var audioMuted: Boolean = false
    var rtpCapabilities: RouterCapabilitiesModel? = null
}
