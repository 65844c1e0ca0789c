package io.evbenor.core.network.info

/**
 * The recording that the REST API started or reports as active; pause, resume and stop address it
 * by [id].
 */
data class RecordingInfo(
    val id: String,
)
