package io.evbenor.core.controllers

/**
 * Snapshot of the room's live stream handed to live stream listeners: its playback URL (null when
 * none is known), the room name, the state and the viewer count.
 */
data class DyteLivestreamData(
    val liveStreamUrl: String?,
    val roomName: String,
    val state: LiveStreamState,
    val viewerCount: Int,
)
