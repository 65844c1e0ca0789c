/*
 * Serializable model of three boolean flags read from snake_case JSON keys.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all three keys are present.
 */
@Serializable
data class ParticipantPollPreset(
    @SerialName("can_create")
    val canCreate: Boolean,
    @SerialName("can_vote")
    val canVote: Boolean,
    @SerialName("can_view")
    val canView: Boolean
)
