package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Reply of `GET /iceservers`: `{"iceServers": [IceServerData, ...]}`.
 */
@Serializable
data class IceServersWrapper(
    val iceServers: List<IceServerData>,
)

/**
 * One STUN or TURN server; TURN servers carry a username and credential.
 */
@Serializable
data class IceServerData(
    val url: String,
    val username: String? = null,
    val credential: String? = null,
)
