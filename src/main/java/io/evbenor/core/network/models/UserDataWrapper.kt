package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Reply of the v2 `GET /v2/internals/participant-details`:
 * `{"data": {"participant": ParticipantData, "preset": ParticipantPreset}}`.
 */
@Serializable
data class UserDataWrapper(
    val data: UserData,
) {
    /**
     * participant and preset have no defaults, so a reply lacking either fails to decode. The v1
     * reply carries no preset at all.
     */
    @Serializable
    data class UserData(
        val participant: ParticipantData,
        val preset: ParticipantPreset,
    )
}

/**
 * Reply of the v1 `GET /auth/basicUserDetails?authToken=...`: `{"user": ParticipantData}`.
 */
@Serializable
data class UserDataWrapperV1(
    val user: ParticipantData,
)

/**
 * The participant the auth token stands for; a null name becomes "".
 */
@Serializable
data class ParticipantData(
    val id: String,
    val name: String? = null,
    val picture: String? = null,
    val clientSpecificId: String,
    val organizationId: String,
)
