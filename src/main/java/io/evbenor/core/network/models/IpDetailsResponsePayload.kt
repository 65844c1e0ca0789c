package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Reply of the IP location lookup, passed on to the room data request.
 */
@Serializable
data class IpDetailsResponsePayload(
    val location: String = "",
)
