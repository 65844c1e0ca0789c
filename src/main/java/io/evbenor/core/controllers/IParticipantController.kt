/*
 * Declares the internal contract for a controller that takes room-state and room-joined socket
 * payloads, keeps the participant list and a paged grid, and hands out video and screen-share
 * views per participant. Peers reach the active hive set as ids with priorities, either from a
 * selected-peers diff or a direct update, and the hive set can be refreshed with an optional force
 * flag. It also registers and removes per-participant update listeners and applies stage status
 * changes.
 */
package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.PeerPriorityObject
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.webrtc.VideoStreamTrack

/**
 * A peer id with its selected-peers priority, as the hive selected-peers diff gives it.
 */
internal typealias PeerWithPriority = PeerPriorityObject

internal interface IParticipantController {
    fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel)
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onParticipantVideoMuted(participant: DyteJoinedMeetingParticipant): Unit
    fun onParticipantVideoUnmuted(participant: DyteJoinedMeetingParticipant, videoTrack: VideoStreamTrack): Unit
    val allParticipants: List<DyteParticipant>
    /**
     * Being a Set, it holds each peer id string at most once.
     */
    var currentActiveGridParticipantsHive: Set<String>
    fun onPeerScreenShareStarted(participant: DyteJoinedMeetingParticipant)
    fun onPeerScreenSharedEnded(participant: DyteJoinedMeetingParticipant)

    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun setPage(newPageNumber: Int)
    /**
     * Declared nullable, unlike getScreenShareView, which always returns a view.
     */
    fun getVideoView(dyteMeetingParticipant: DyteJoinedMeetingParticipant): VideoView?
    fun getScreenShareView(dyteMeetingParticipant: DyteJoinedMeetingParticipant):VideoView
    val gridPagesInfo: GridInfo
    val currentPageNumber: Int
    /**
     * When refresh is omitted it defaults to false.
     */
    fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        refresh: Boolean = false
    )

    suspend fun refreshGridParticipantsHive(force: Boolean = false)

    fun onSelectedPeersDiff(entries: List<PeerWithPriority>)
    suspend fun updateActiveParticipantsHiveNode(peerIds: List<String>, force: Boolean = false)
    /**
     * Values in data may be null.
     */
    suspend fun broadcastMessage(
        type: String,
        data: Map<String, Any?>
    )

    fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )

    fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )

    /**
     * Takes no listener, so it covers every listener of that participant rather than one pair as
     * above.
     */
    fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant)
    suspend fun handleSocketServiceRoomJoined()
    /**
     * Nullable, so callers must handle a null result; on success it carries the status from before
     * the change together with the updated peer.
     */
    fun updatePeerStageStatus(
        peerId: String,
        updatedStageStatus: StageStatus
    ): UpdatePeerStageStatusResult?

    data class UpdatePeerStageStatusResult(
        val oldStageStatus: StageStatus,
        val updatedPeer: DyteJoinedMeetingParticipant
    )

    fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String)
}
