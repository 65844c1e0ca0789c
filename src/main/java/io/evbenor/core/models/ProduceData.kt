package io.evbenor.core.models

/**
 * What a produce request to the room node needs, kept so a deferred camera producer can be sent
 * later. rtpParameters and appData are JSON text.
 */
internal data class ProduceData(
    val transportId: String,
    val kind: String,
    val rtpParameters: String,
    val appData: String?,
)
