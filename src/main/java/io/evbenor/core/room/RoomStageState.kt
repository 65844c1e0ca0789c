package io.evbenor.core.room

/**
 * The room's stage as the socket service reports it when joining: user ids on stage, approved to
 * join it, and asking to join it.
 */
internal data class RoomStageState(
    val onStagePeerIds: List<String>,
    val approvedStagePeerIds: List<String>,
    val requestStagePeerIds: List<String>,
)
