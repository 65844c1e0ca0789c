package io.evbenor.core.observability

import kotlinx.serialization.Serializable

/**
 * Body of one log upload: the sender's metadata, the entries in asMap form, and the name of the
 * service sending them.
 */
@Serializable
data class PostDyteLogs(
    val meta: MeetingMetaData,
    val logs: List<Map<String, String?>>,
    val serviceName: String,
)
