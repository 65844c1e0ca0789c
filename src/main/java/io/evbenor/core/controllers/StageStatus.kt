package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus

/**
 * A participant's place on the stage of a webinar/livestream meeting.
 */
enum class StageStatus {
    ON_STAGE,
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    REJECTED_TO_JOIN_STAGE;

    companion object {
        /** Maps the stage status the server reports to the SDK's own. */
        internal fun fromWebsocketStageStatus(stageStatus: WebSocketStageStatus): StageStatus {
            // There is no else branch, so a new server status will not compile until it is mapped
            // here. REJECTED_TO_JOIN_STAGE is never produced by this mapping.
            return when (stageStatus) {
                WebSocketStageStatus.OFF_STAGE -> OFF_STAGE
                WebSocketStageStatus.ON_STAGE -> ON_STAGE
                WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
                WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
            }
        }
    }
}
