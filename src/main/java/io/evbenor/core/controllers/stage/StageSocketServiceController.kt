/*
 * Keeps this client's stage state in step with the room's socket service: it sends stage requests,
 * grants, denials, joins and leaves as socket events, and turns incoming socket events into stage
 * status changes and listener callbacks. Host actions such as grant, deny and kick only send
 * requests; the local view changes when the server's PEER_STAGE_STATUS_UPDATE or
 * GET_STAGE_REQUESTS events come back. All of self's status changes go through one helper, which
 * notifies the stage listeners, the self listeners and the participant controller. setupEvents
 * must run so incoming events are handled, and onRoomJoined sets the starting status once the room
 * is joined.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import io.evbenor.core.utils.ReadHeavyMutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.PeerStatusUpdate
import socket.room.StageType

/**
 * Stage controller that uses socket events. Self's status is kept in self._stageStatus, and the
 * pending host-side request list is kept here.
 */
internal class StageSocketServiceController(
    val self: DyteSelfParticipant,
    private val socketService: ISockratesSocketService,
    scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: IDyteCommonMediaUtils,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val meetingType: DyteMeetingType
) : BaseStageController(self, scope) {

    private val logger = DyteLogger

    /**
     * Pending stage requests as participant objects. refreshAccessRequests rebuilds it whole from
     * a server list and never patches it, so it only holds peers that were in joinedParticipants
     * at rebuild time.
     */
    private val stageRequests = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()

    /**
     * Returns a copy taken at read time, so callers cannot change the backing list.
     */
    override val accessRequests: List<DyteJoinedMeetingParticipant>
        get() = stageRequests.toSafeList()

    /**
     * In a webinar every joined participant who is not ON_STAGE counts as a viewer, including
     * those who have requested or been accepted. Other meeting types report no viewers.
     */
    override val viewers: List<DyteJoinedMeetingParticipant>
        get() = if (meetingType == DyteMeetingType.WEBINAR)
            participantController.joinedParticipants.filter { it.stageStatus != StageStatus.ON_STAGE }
        else
            emptyList()

    /**
     * Routes the stage events to the shared listener. GET_STAGE_REQUESTS is subscribed only for
     * hosts who can accept requests.
     */
    override fun setupEvents() {
        DyteLogger.info("DyteStage::using socket-service stage")
        socketService.subscribe(
            RoomEvent.PEER_STAGE_STATUS_UPDATE.id,
            socketEventListener
        )

        // This permission is read once, here. If it changes later the subscription stays as it
        // was, but the GET_STAGE_REQUESTS handler checks it again on every event.
        if (self.permissions.host.canAcceptRequests) {
            socketService.subscribe(
                RoomEvent.GET_STAGE_REQUESTS.id,
                socketEventListener
            )
        }
        socketService.subscribe(
            RoomEvent.GET_STAGE_PEERS.id,
            socketEventListener
        )
        socketService.subscribe(
            RoomEvent.GRANT_STAGE_REQUEST.id,
            socketEventListener
        )
        socketService.subscribe(
            RoomEvent.DENY_STAGE_REQUEST.id,
            socketEventListener
        )
    }

    /**
     * Sets self's starting status from the join payload and, for hosts, loads the pending requests
     * once.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        DyteLogger.info("DyteStage::onRoomJoined::")
        val selfInitialStageStatus =
            StageStatus.fromWebsocketStageStatus(webSocketJoinRoomModel.stageStatus)

        // forceUpdate makes listeners hear the starting status even when it equals the status
        // already held, for example OFF_STAGE on both sides.
        updateSelfStageStatusAndEmit(selfInitialStageStatus, true)
        if (self.permissions.host.canAcceptRequests) {
            // Blocks the calling thread until the request list has been fetched and stored, so
            // accessRequests is filled when this method returns.
            runBlocking(scope.coroutineContext) {
                val socketResponse = try {
                    socketService.requestResponse(RoomEvent.GET_STAGE_REQUESTS.id, null)
                } catch (e: Exception) {
                    logger.warn("DyteStage::onRoomJoined::failed to get stage requests -> ${e.message}")
                    // If the request itself fails, the current request list is left untouched.
                    return@runBlocking
                }
                // A null or undecodable response becomes an empty list, and refreshAccessRequests
                // then clears any requests already held.
                val response = socketResponse?.let {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(socketResponse)
                    } catch (e: Exception) {
                        DyteLogger.warn("DyteStage::onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())
                refreshAccessRequests(response.stage_requests)
                // Unlike the live GET_STAGE_REQUESTS event, this emits nothing when there are no
                // pending requests.
                if (accessRequests.isNotEmpty()) {
                    emitEvent { it.onStageRequestsUpdated(accessRequests) }
                }
            }
        }
    }

    /**
     * The checks run in order: stage enabled, self OFF_STAGE, then the access permission. ALLOWED
     * moves straight to ACCEPTED_TO_JOIN_STAGE without any socket traffic. Any other permission
     * that is not NOT_ALLOWED sends a request.
     */
    override suspend fun requestAccess() {
        DyteLogger.info("DyteStage::requestAccess::")
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("DyteStage::requestAccess::stage is disabled")
            return
        }
        if (self.stageStatus != StageStatus.OFF_STAGE) {
            logger.warn("DyteStage::requestAccess::stage status is already ${self.stageStatus}")
            return
        }
        if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.NOT_ALLOWED) {
            logger.warn("DyteStage::requestAccess::self not allowed to send stage request")
            return
        }
        if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) {
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
            return
        }
        try {
            socketService.send(RoomEvent.REQUEST_STAGE_ACCESS.id, null)
            // The status changes only after send returns, so a failed send leaves self OFF_STAGE.
            updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
        } catch (e: Exception) {
            logger.error("DyteStage::requestAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Takes a peer id and maps it to a user id, but only among pending requests. A peer with no
     * pending request is logged and skipped.
     */
    override suspend fun denyAccess(id: String) {
        DyteLogger.info("DyteStage::denyAccess::$id")
        val userIdToDenyAccess = accessRequests.firstOrNull { it.id == id }?.userId
        if (userIdToDenyAccess == null) {
            logger.error("DyteStage::denyAccess::stage request for peerId $id not found")
            return
        }
        try {
            val protoEncodedRequest = DenyStageAccessRequest(
                user_ids = listOf(userIdToDenyAccess)
            ).encode()
            socketService.send(
                roomEvent = RoomEvent.DENY_STAGE_REQUEST.id,
                protoEncodedData = protoEncodedRequest
            )
        } catch (e: Exception) {
            logger.error("DyteStage::denyAccess::socket request failed ${e.message}")
        }
    }

    override suspend fun denyAccessAll() {
        DyteLogger.info("DyteStage::denyAccessAll::")
        // With no pending requests this still sends a deny request whose user list is empty.
        val userIds = accessRequests.map { it.userId }
        try {
            val protoEncodedRequest = DenyStageAccessRequest(
                user_ids = userIds
            ).encode()
            socketService.send(
                roomEvent = RoomEvent.DENY_STAGE_REQUEST.id,
                protoEncodedData = protoEncodedRequest
            )
        } catch (e: Exception) {
            logger.error("DyteStage::denyAccessAll::socket request failed ${e.message}")
        }
    }

    override suspend fun grantAccess(id: String) {
        DyteLogger.info("DyteStage::grantAccess::$id")
        // Unlike denyAccess, this looks up any joined participant, not only those with a pending
        // request, so a host can grant access to someone who never asked.
        val userIdToGrantAccess = participantController.joinedParticipants.find { it.id == id }?.userId
        if (userIdToGrantAccess == null) {
            logger.error("DyteStage::grantAccess::participant with peerId $id not found")
            return
        }
        try {
            val protoEncodedRequest = GrantStageAccessRequest(
                user_ids = listOf(userIdToGrantAccess)
            ).encode()
            socketService.send(
                roomEvent = RoomEvent.GRANT_STAGE_REQUEST.id,
                protoEncodedData = protoEncodedRequest
            )
        } catch (e: Exception) {
            logger.error("DyteStage::grantAccess::socket request failed ${e.message}")
        }
    }

    override suspend fun grantAccessAll() {
        DyteLogger.info("DyteStage::grantAccessAll::")
        // Grants only the requests in the current copy. A request that arrives after this line is
        // not included.
        val userIds = accessRequests.map { it.userId }
        try {
            val protoEncodedRequest = GrantStageAccessRequest(
                user_ids = userIds
            ).encode()
            socketService.send(
                roomEvent = RoomEvent.GRANT_STAGE_REQUEST.id,
                protoEncodedData = protoEncodedRequest
            )
        } catch (e: Exception) {
            logger.error("DyteStage::grantAccessAll::socket request failed ${e.message}")
        }
    }

    /**
     * Ends early when self is already on stage. Otherwise it needs either the ALLOWED permission
     * or a prior ACCEPTED_TO_JOIN_STAGE status.
     */
    override suspend fun join() {
        DyteLogger.info("DyteStage::join::")
        if (self.stageStatus == StageStatus.ON_STAGE) {
            logger.warn("DyteStage::join::self already ON_STAGE")
            return
        }
        // Example: a CAN_REQUEST user in REQUESTED_TO_JOIN_STAGE is stopped here, and the same
        // user passes once a grant has moved them to ACCEPTED_TO_JOIN_STAGE.
        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.ALLOWED
            && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.warn("DyteStage::join::self not allowed to join stage")
            return
        }
        try {
            // The status is ON_STAGE before the request goes out, so the server's echo of it is
            // known as this client's own. The media or room-node connection is started once the
            // request is sent, according to the meeting type.
            updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)
            socketService.send(
                RoomEvent.JOIN_STAGE.id,
                null
            )

            // Meeting types other than webinar and livestream get the status change and the
            // request, but no media or room-node connection.
            if (meetingType == DyteMeetingType.WEBINAR) {
                internalEventsEmitter.emitEvent { it.connectMedia() }
            } else if (meetingType == DyteMeetingType.LIVESTREAM) {
                internalEventsEmitter.emitEvent { it.connectToRoomNode() }
            }
        } catch (e: Exception) {
            logger.error("DyteStage::join::socket request failed ${e.message}")
        }
    }

    /**
     * Leaving is allowed from ON_STAGE or ACCEPTED_TO_JOIN_STAGE, so it also declines an accepted
     * invitation that was never used.
     */
    override suspend fun leave() {
        DyteLogger.info("DyteStage::leave::")
        if (self.stageStatus != StageStatus.ON_STAGE &&
            self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.warn("DyteStage::leave::self is currently ${self.stageStatus}")
            return
        }

        // Media is torn down, and the status is OFF_STAGE, before the leave request is sent, so
        // the server's echo of the status is known as this client's own.
        if (meetingType == DyteMeetingType.WEBINAR) {
            DyteLogger.info("DyteStage::leave::webinar_stage")
            disableMediaProduction()
        } else if (meetingType == DyteMeetingType.LIVESTREAM) {
            DyteLogger.info("DyteStage::leave::livestream_stage")
            internalEventsEmitter.emitEvent { it.disconnectFromRoomNode() }
        }

        // The request is built outside the try, so only the status update and the send are covered
        // by the catch below.
        val protoEncodedRequest = LeaveStageRequest(listOf(self.userId)).encode()
        try {
            // The status is OFF_STAGE even when the send fails, and the media torn down above
            // stays off.
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
            socketService.send(
                roomEvent = RoomEvent.LEAVE_STAGE.id,
                protoEncodedData = protoEncodedRequest
            )
        } catch (e: Exception) {
            logger.error("DyteStage::leave::socket request failed ${e.message}")
        }
    }

    /**
     * Host-only removal. Kicking yourself follows the normal leave path, including local teardown.
     */
    override suspend fun kick(id: String) {
        if (!self.permissions.host.canAcceptRequests) {
            logger.warn("DyteStage::kick::self not allowed to kick a participant")
            return
        }
        if (id == self.id) {
            leave()
            return
        }
        val participantToKick = participantController.joinedParticipants.find { it.id == id }
        if (participantToKick == null) {
            logger.error("DyteStage::kick::participant $id not found")
            return
        }
        // Only peers who are on stage or accepted can be removed. A pending request is refused
        // here; denyAccess handles those.
        if (participantToKick.stageStatus != StageStatus.ON_STAGE &&
            participantToKick.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.error("DyteStage::kick::participant $id is currently ${participantToKick.stageStatus}")
            return
        }
        // The kicked peer's status is not changed here. It changes when a PEER_STAGE_STATUS_UPDATE
        // for that peer arrives.
        try {
            val leaveStageRequest = LeaveStageRequest(listOf(participantToKick.userId))
            socketService.send(
                roomEvent = RoomEvent.LEAVE_STAGE.id,
                protoEncodedData = leaveStageRequest.encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::kick::socket request failed ${e.message}")
        }
    }

    /**
     * Only a CAN_REQUEST user whose request is still pending can cancel.
     */
    override suspend fun cancelRequestAccess() {
        DyteLogger.info("DyteStage::cancelRequestAccess::")
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("DyteStage::cancelRequestAccess::stage is disabled")
            return
        }
        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.CAN_REQUEST) {
            logger.warn("DyteStage::cancelRequestAccess::self cannot send or cancel stage request")
            return
        }
        if (self.stageStatus != StageStatus.REQUESTED_TO_JOIN_STAGE) {
            logger.warn("DyteStage::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE")
            return
        }
        try {
            socketService.send(
                RoomEvent.CANCEL_STAGE_REQUEST.id,
                null
            )
            // Set after a successful send, so a failed cancel leaves the request pending locally.
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            logger.error("DyteStage::cancelRequestAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Handles one decoded socket event. Event ids not matched here are ignored.
     */
    private fun handleStageSocketEvent(event: Int, payload: ByteArray?) {
        when (event) {
            RoomEvent.PEER_STAGE_STATUS_UPDATE.id -> {
                DyteLogger.info("DyteStage::handleStageSocketEvent::peer stage status update")
                // A missing or undecodable payload drops the event without any state change.
                val peerStageStatusUpdate = payload?.let {
                    try {
                        PeerStatusUpdate.ADAPTER.decode(it)
                    } catch (e: Exception) {
                        DyteLogger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate")
                        return
                    }
                } ?: return
                // A null stage type is ignored. Any stage type that toDyteStageStatus does not
                // list is treated as OFF_STAGE.
                val updatedStageStatus = peerStageStatusUpdate.stage_type?.let {
                    toDyteStageStatus(it)
                }
                if (updatedStageStatus == null) {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }

                // Updates about self take their own path so the echo of this client's own join or
                // leave is known as its own.
                if (peerStageStatusUpdate.peer_id == self.id) {
                    handleSelfStageStatusUpdate(updatedStageStatus)
                    return
                }

                // If this returns null, the event stops here and no callback fires.
                val updatePeerStageStatusResult = participantController.updatePeerStageStatus(
                    peerStageStatusUpdate.peer_id, updatedStageStatus
                ) ?: return
                when (updatedStageStatus) {
                    StageStatus.ON_STAGE -> {
                        runBlocking { refreshGridParticipantsIfViewModeActive() }
                        emitEvent { it.onParticipantStartedPresenting(updatePeerStageStatusResult.updatedPeer) }
                    }
                    StageStatus.OFF_STAGE -> {
                        // Only a peer who was ON_STAGE triggers "stopped presenting". Example: a
                        // peer who cancels a request goes from REQUESTED_TO_JOIN_STAGE to
                        // OFF_STAGE and produces no event here.
                        if (updatePeerStageStatusResult.oldStageStatus == StageStatus.ON_STAGE) {
                            runBlocking { refreshGridParticipantsIfViewModeActive() }
                            emitEvent { it.onParticipantStoppedPresenting(updatePeerStageStatusResult.updatedPeer) }
                        }
                    }
                    StageStatus.REQUESTED_TO_JOIN_STAGE -> {
                        // Only a move from OFF_STAGE counts as a new request, so a repeated
                        // REQUESTED update does not notify hosts twice.
                        if (updatePeerStageStatusResult.oldStageStatus == StageStatus.OFF_STAGE) {
                            if (self.permissions.host.canAcceptRequests) {
                                emitEvent { it.onNewStageAccessRequest(updatePeerStageStatusResult.updatedPeer) }
                            }
                        }
                    }
                    else -> {
                        return
                    }
                }
            }
            // Checked again here because the permission can differ from what setupEvents saw.
            RoomEvent.GET_STAGE_REQUESTS.id -> {
                if (!self.permissions.host.canAcceptRequests) return

                DyteLogger.info("DyteStage::handleStageSocketEvent::stage requests updated")
                val response = payload?.let {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(payload)
                    } catch (e: Exception) {
                        DyteLogger.warn("DyteStage::handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())
                refreshAccessRequests(updatedStageRequests = response.stage_requests)
                // Emitted even when the list is empty, so hosts learn that the last request is
                // gone.
                emitEvent { it.onStageRequestsUpdated(accessRequests) }
            }
            // Handled as a grant to self. Users with ALLOWED never need one, so the event changes
            // nothing for them.
            RoomEvent.GRANT_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.ALLOWED) {
                    updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                    emitEvent { it.onStageAccessRequestAccepted() }
                }
            }
            // A denial returns a requesting user to OFF_STAGE and fires no separate denial
            // callback.
            RoomEvent.DENY_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.ALLOWED) {
                    updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
                }
            }
        }
    }

    /**
     * Without forceUpdate, setting the status already held does nothing, so repeated server echoes
     * do not emit twice.
     */
    private fun updateSelfStageStatusAndEmit(stageStatus: StageStatus, forceUpdate: Boolean = false) {
        if (self.stageStatus == stageStatus && !forceUpdate) return
        self._stageStatus = stageStatus
        emitEvent { it.onStageStatusUpdated(stageStatus) }
        // Both stage listeners and self listeners are told, then the participant controller is
        // prompted so participant lists that depend on stage status are rebuilt.
        selfController.emitEvent { it.onStageStatusUpdated(stageStatus) }
        participantController.triggerOnUpdate()
    }

    /**
     * Handles the server's view of self's status. A change that matches the status already set
     * locally counts as this client's own action and skips the "added" or "removed" callbacks.
     */
    private fun handleSelfStageStatusUpdate(updatedStageStatus: StageStatus) {
        // Read before the update below overwrites it. Example: join() has already set ON_STAGE,
        // the echo is ON_STAGE, so this is true and onAddedToStage is not emitted.
        val updateIsSelfInitiated = self.stageStatus == updatedStageStatus
        updateSelfStageStatusAndEmit(updatedStageStatus)
        if (updatedStageStatus == StageStatus.ON_STAGE) {
            runBlocking { refreshGridParticipantsIfViewModeActive() }
            if (!updateIsSelfInitiated) {
                emitEvent { it.onAddedToStage() }
            }
        } else if (updatedStageStatus == StageStatus.OFF_STAGE) {

            if (meetingType == DyteMeetingType.WEBINAR) {
                // A self-initiated leave has already stopped media in leave(), so media is stopped
                // here only when the host removed self.
                if (!updateIsSelfInitiated) disableMediaProduction()
                runBlocking { refreshGridParticipantsIfViewModeActive() }
                if (!updateIsSelfInitiated) {
                    emitEvent { it.onRemovedFromStage() }
                }
            } else if (meetingType == DyteMeetingType.LIVESTREAM) {
                // In a livestream the room node is disconnected on every OFF_STAGE update, whether
                // or not this client started the leave.
                internalEventsEmitter.emitEvent { it.disconnectFromRoomNode() }
                if (!updateIsSelfInitiated) {
                    emitEvent { it.onRemovedFromStage() }
                }
            }
        }
    }

    // Socket events are handled on the controller's scope.
    private val socketEventListener = object : SocketServiceEventListener {
        override fun onNewEvent(
            event: Int,
            payload: ByteArray?
        ) {
            // onNewEvent returns at once, and each event is handled in its own coroutine on the
            // controller's scope.
            scope.launch {
                handleStageSocketEvent(event, payload)
            }
        }
    }

    /**
     * Clears the list, then adds each requesting peer found among joined participants. Example:
     * three requests where one peer has not joined yet give two entries, and that request is not
     * listed.
     */
    private fun refreshAccessRequests(updatedStageRequests: List<StageRequest>) {
        stageRequests.clear()
        updatedStageRequests.forEach { stageRequest ->
            val requestingPeer = participantController.joinedParticipants.find {
                it.id == stageRequest.peer_id
            }
            if (requestingPeer == null) return@forEach
            stageRequests.add(requestingPeer)
        }
    }

    private suspend fun refreshGridParticipantsIfViewModeActive() {
        // The grid is rebuilt only while page 0 is shown. On other pages the stage change does not
        // refresh it here.
        if (participantController.currentPageNumber == 0) {
            participantController.refreshGridParticipantsHive()
        }
    }

    /**
     * Sends the media-disconnect event, then turns off self's audio and video and stops the local
     * audio and video.
     */
    private fun disableMediaProduction() {
        internalEventsEmitter.emitEvent { it.disconnectMedia() }
        selfController.self.disableAudio()
        selfController.self.disableVideo()
        mediaUtils.stopAudio()
        mediaUtils.stopVideo()
    }

    companion object {
        /**
         * Maps the wire stage type to the local status. Every value not listed, including the
         * server's off-stage value, becomes OFF_STAGE.
         */
        private fun toDyteStageStatus(stageType: StageType): StageStatus {
            return when (stageType) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
