/*
 * Carries room-join state (waitlist flag, three peer lists, start time, pinned peer, own stage
 * status); the secondary constructor sets only peers and stage status, leaving the rest at
 * defaults.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults, so an empty payload yields an off-stage,
 * non-waitlisted model with no peers.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val waitlisted: Boolean = false,
    val peers: List<WebSocketMeetingPeerUser> = listOf(),
    val waitlistedPeers: List<WebSocketWaitlistedPeer> = listOf(),
    val requestToJoinPeersList: List<WebSocketJoinStageRequestedPeer> = listOf(),
    val startedAt: String? = null,
    val pinnedPeerId: String? = null,
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
) : BasePayloadModel() {
    /**
     * The form the hive join builds from its own peer list and self stage status.
     */
    constructor(participants: List<WebSocketMeetingPeerUser>, selfStageStatus: WebSocketStageStatus) :
        this(peers = participants, stageStatus = selfStageStatus)
}
