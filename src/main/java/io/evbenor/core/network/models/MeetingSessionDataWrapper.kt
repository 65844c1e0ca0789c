package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Room data of a meeting. A null title or room node link makes getRoomNodeData throw; a null
 * `useHiveMedia` counts as false. The key is `useHiveMedia` as the v1 GraphQL query selects it.
 */
@Serializable
data class MeetingSessionData(
    val title: String? = null,
    val roomNodeLink: String? = null,
    @SerialName("useHiveMedia")
    val useHive: Boolean? = null,
)

/**
 * Reply of the v2 `POST /v2/internals/rooms`: `{"data": MeetingSessionData}`.
 */
@Serializable
data class MeetingSessionDataWrapper(
    val data: MeetingSessionData,
)

/**
 * Reply of the v1 `POST /graphql`: `{"data": {"session": MeetingSessionData}}`.
 */
@Serializable
data class MeetingSessionDataResponseV1(
    val data: SessionData,
) {
    /**
     * session is required and not nullable, so a null or missing session fails decoding. Its own
     * fields are nullable, so a session with gaps still decodes.
     */
    @Serializable
    data class SessionData(
        val session: MeetingSessionData,
    )
}

/**
 * Body of the v1 `POST /graphql`.
 */
@Serializable
data class GraphQlRequest(
    val query: String,
    val variables: GraphQlRequestVariables,
)

/**
 * ipInformation is IpDetailsResponsePayload encoded as a JSON string.
 */
@Serializable
data class GraphQlRequestVariables(
    val roomName: String,
    val password: String,
    val ipInformation: String,
)
