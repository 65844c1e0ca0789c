/*
 * Serializable model holding two boolean flags and a string-keyed map of PluginConfig values.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * config has no SerialName, so its JSON key stays config.
 */
@Serializable
data class ParticipantPluginPreset(
    @SerialName("can_close")
    val canClose: Boolean,
    @SerialName("can_start")
    val canStart: Boolean,
    val config: Map<String, PluginConfig>
)
