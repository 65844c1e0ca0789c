/*
 * Tracks who is on, off or asking to join the stage, for the local participant and for other
 * joined peers, using a room-node socket. setupEvents registers one listener per inbound event
 * type; peer listeners find the participant in participantController.joinedParticipants by the
 * payload id, set its _stageStatus, edit _accessRequests, emit stage events and then call
 * participantController.triggerOnUpdate. Listeners for the local participant change
 * self._stageStatus and emit the new status both here and through selfController. onRoomJoined
 * rebuilds the request list from the join-room snapshot, and the outbound methods send socket
 * messages, with host actions gated on permissions.host.canAcceptRequests.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

internal class StageRoomNodeController(
    private val self: DyteSelfParticipant,
    private val participantController: ParticipantController,
    private val hostController: IHostController,
    private val selfController: SelfController,
    private val permissions: SelfPermissions,
    private val roomNodeSocket: IRoomNodeSocketService,
    scope: CoroutineScope,
) : BaseStageController(self, scope) {
    /**
     * Pending join-stage requests, shared by the listeners, onRoomJoined, grantAccessAll and
     * denyAccessAll; entries are participant objects, and some removals match by id rather than by
     * object equality.
     */
    private val _accessRequests: ArrayList<DyteJoinedMeetingParticipant> = arrayListOf()

    /**
     * Returns the backing list itself rather than a copy, so a reference held by a caller reflects
     * later additions and removals.
     */
    override val accessRequests: List<DyteJoinedMeetingParticipant>
        get() = _accessRequests

    /**
     * Built fresh on every read: each joined participant whose stageStatus is anything other than
     * ON_STAGE, so requesters and accepted peers count as viewers; e.g. peers with ON_STAGE,
     * OFF_STAGE and REQUESTED_TO_JOIN_STAGE give two viewers.
     */
    override val viewers: List<DyteJoinedMeetingParticipant>
        get() {
            val viewerList = arrayListOf<DyteJoinedMeetingParticipant>()
            val peers = participantController.joinedParticipants.toSafeList()
            for (peer in peers) {
                if (peer.stageStatus != StageStatus.ON_STAGE) {
                    viewerList.add(peer)
                }
            }
            return viewerList
        }

    /**
     * Listeners take effect only after this registration; each one reads its payload by casting,
     * so a payload of a different type throws ClassCastException inside the listener.
     */
    override fun setupEvents() {
        DyteLogger.info("DyteStage::using room-node stage")

        // Unknown ids are ignored by the early return, and a second event for a peer already in
        // _accessRequests emits nothing, so listeners never see the same request added twice.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::join stage request peer added")
                    val joinedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    if (_accessRequests.contains(joinedPeer)) return
                    joinedPeer._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
                    _accessRequests.add(joinedPeer)
                    emitEvent { it.onPresentRequestAdded(joinedPeer) }
                    emitEvent { it.onStageRequestsUpdated(accessRequests) }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // List.remove returns false when the peer is not pending, yet both events are still
        // emitted in that case.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::join stage request withdrawn")
                    val joinedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    joinedPeer._stageStatus = StageStatus.OFF_STAGE
                    _accessRequests.remove(joinedPeer)
                    emitEvent { it.onPresentRequestWithdrawn(joinedPeer) }
                    emitEvent { it.onStageRequestsUpdated(accessRequests) }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // Marks the peer ON_STAGE without touching _accessRequests, since an accepted peer was
        // already taken out of it by the added-to-stage listener.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_STARTED_PRESENTING,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer started presenting")
                    val addedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    addedPeer._stageStatus = StageStatus.ON_STAGE
                    emitEvent { it.onParticipantStartedPresenting(addedPeer) }
                    participantController.triggerOnUpdate()
                }
            },
        )

        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_STOPPED_PRESENTING,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer stopped presenting")
                    val leftPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    // Unpinning happens only when the peer that stopped is the pinned one; any
                    // other pin is left as it is.
                    if (participantController.pinnedParticipant?.id == leftPeer.id) {
                        participantController.onPinPeer(null)
                    }
                    leftPeer._stageStatus = StageStatus.OFF_STAGE
                    emitEvent { it.onParticipantStoppedPresenting(leftPeer) }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // Removal matches by id rather than by object, so an entry added by the peer-joined
        // listener, which is a separately built participant, is still found.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer rejected to join stage")
                    val rejectedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    rejectedPeer._stageStatus = StageStatus.OFF_STAGE
                    val requestListModified =
                        _accessRequests.removeAll { it.id == rejectedPeer.id }
                    emitEvent { it.onPresentRequestRejected(rejectedPeer) }
                    // The request-list event fires only when an entry was actually removed, while
                    // the rejection event above fires regardless.
                    if (requestListModified) {
                        emitEvent { it.onStageRequestsUpdated(accessRequests) }
                    }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // Same outcome as the stopped-presenting listener, except that the status is set before
        // the pin check instead of after it.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer removed from stage")
                    val removedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    removedPeer._stageStatus = StageStatus.OFF_STAGE
                    if (participantController.pinnedParticipant?.id == removedPeer.id) {
                        participantController.onPinPeer(null)
                    }
                    emitEvent { it.onParticipantStoppedPresenting(removedPeer) }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // Acceptance sets ACCEPTED_TO_JOIN_STAGE, not ON_STAGE; the peer only reaches ON_STAGE
        // when a started-presenting event arrives for it.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer added to stage")
                    val acceptedPeer =
                        participantController.joinedParticipants.find {
                            it.id == (event.payload as WebSocketPeerLeftModel).id
                        }
                            ?: return
                    acceptedPeer._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
                    val requestListModified =
                        _accessRequests.removeAll { it.id == acceptedPeer.id }
                    emitEvent { it.onPresentRequestAccepted(acceptedPeer) }
                    if (requestListModified) {
                        emitEvent { it.onStageRequestsUpdated(accessRequests) }
                    }
                    participantController.triggerOnUpdate()
                }
            },
        )

        // Concerns the local participant, so the payload is not read; the REJECTED_TO_JOIN_STAGE
        // status goes to both this controller's listeners and selfController's.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer join request rejected")
                    self._stageStatus = StageStatus.REJECTED_TO_JOIN_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent {
                        it.onStageStatusUpdated(self.stageStatus)
                    }
                }
            },
        )

        // Only pending requests are affected: if the departing peer had none, the handler returns
        // before emitting anything, and triggerOnUpdate is not called in either case.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer left")
                    val leftParticipantPeerId = (event.payload as WebSocketPeerLeftModel).id
                    // E.g. with requests [A, B] and B leaving, the index is 1, B is removed and
                    // reported as closed, and [A] remains.
                    val pendingRequestIndex =
                        _accessRequests.indexOfFirst { it.id == leftParticipantPeerId }
                    if (pendingRequestIndex == -1) return
                    val pendingRequestParticipant = _accessRequests.removeAt(pendingRequestIndex)
                    emitEvent { it.onPresentRequestClosed(pendingRequestParticipant) }
                    emitEvent { it.onStageRequestsUpdated(accessRequests) }
                }
            },
        )

        // The status update is emitted before onPresentRequestReceived, so listeners of that event
        // already see ACCEPTED_TO_JOIN_STAGE on self.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::request accepted for self")
                    self._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent {
                        it.onStageStatusUpdated(self.stageStatus)
                    }
                    emitEvent { it.onPresentRequestReceived() }
                }
            },
        )

        // ON_STAGE for self is set only here, not in join, which merely asks the socket to start
        // presenting.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::self started presenting")
                    self._stageStatus = StageStatus.ON_STAGE
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent {
                        it.onStageStatusUpdated(self.stageStatus)
                    }
                }
            },
        )

        // Video and audio are turned off before any listener is told of the OFF_STAGE status.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_REMOVED_FROM_STAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::self removed from stage")
                    self._stageStatus = StageStatus.OFF_STAGE
                    self.disableVideo()
                    self.disableAudio()
                    emitEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.emitEvent {
                        it.onStageStatusUpdated(self.stageStatus)
                    }
                    emitEvent { it.onRemovedFromStage() }
                }
            },
        )

        // Builds a new participant object from the payload instead of looking one up in
        // joinedParticipants, and records a request only when the payload already carries
        // REQUESTED_TO_JOIN_STAGE; unlike the request-added listener it does not check for an
        // existing entry.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DyteStage::onMessageEvent::peer joined")
                    val joinedPeerPayload = event.payload as WebSocketMeetingPeerUser
                    val joinedParticipant = WebSocketMeetingPeerUser.fromWebSocketMeetingPeerUser(
                        joinedPeerPayload, self, participantController, hostController,
                    )
                    // if the peer added event contains pending request status, map it to DyteStage
                    if (joinedParticipant.stageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) {
                        _accessRequests.add(joinedParticipant)
                        emitEvent { it.onPresentRequestAdded(joinedParticipant) }
                        emitEvent { it.onStageRequestsUpdated(accessRequests) }
                    }
                }
            },
        )
    }

    /**
     * Replaces rather than merges: the list is cleared and refilled from requestToJoinPeersList.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)

        _accessRequests.clear()
        // Ids not found among joined participants are dropped; e.g. waiting ids [p1, p9] with only
        // p1 joined yield [p1], and only p1's status is set to REQUESTED_TO_JOIN_STAGE.
        val waitingPeers = webSocketJoinRoomModel.requestToJoinPeersList
            .mapNotNull { waitingPeer ->
                val joinedPeer =
                    participantController.joinedParticipants.find { it.id == waitingPeer.id }
                        ?: return@mapNotNull null
                joinedPeer._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
                return@mapNotNull joinedPeer
            }
        _accessRequests.addAll(waitingPeers)

        // Emitted even when the rebuilt list is empty, so listeners drop requests from before the
        // join.
        emitEvent { it.onStageRequestsUpdated(_accessRequests) }
    }

    /**
     * The local status changes right after the async send, without waiting for any reply, so self
     * shows REQUESTED_TO_JOIN_STAGE even if the server never acts on it.
     */
    override suspend fun requestAccess() {
        DyteLogger.info("DyteStage::requestAccess::")
        roomNodeSocket.sendMessageAsync(
            OutboundMeetingEventType.REQUEST_TO_JOIN_STAGE,
            JsonPrimitive("REQUEST_TO_PRESENT"),
        )
        self._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { it.onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Sends the withdraw with no payload and resets self to OFF_STAGE unconditionally, whatever
     * the previous status was.
     */
    override suspend fun cancelRequestAccess() {
        DyteLogger.info("DyteStage::cancelRequestAccess::")
        roomNodeSocket.sendMessage(OutboundMeetingEventType.WITHDRAW_REQUEST_TO_JOIN_STAGE, null)
        self._stageStatus = StageStatus.OFF_STAGE
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { it.onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Allowed when video or audio permission is ALLOWED, or when self is already
     * ACCEPTED_TO_JOIN_STAGE or ON_STAGE; e.g. audio ALLOWED and status OFF_STAGE passes. A
     * refusal only logs and returns, with no exception, unlike the host methods below.
     */
    override suspend fun join() {
        DyteLogger.info("DyteStage::join::")
        val canJoinWebinar = permissions.media.video.permission == DyteMediaPermission.ALLOWED ||
                permissions.media.audioPermission == DyteMediaPermission.ALLOWED

        val allowedToJoin =
            canJoinWebinar || self._stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE || self._stageStatus == StageStatus.ON_STAGE

        if (!allowedToJoin) {
            DyteLogger.info("DyteStage::join::not allowed to join stage")
            return
        }

        DyteLogger.info("DyteStage::join::allowed_to_join_stage")
        // self._stageStatus is not changed here, so the status emitted next is the current one;
        // ON_STAGE arrives later through the self started-presenting listener.
        roomNodeSocket.sendMessage(OutboundMeetingEventType.START_PRESENTING, null)
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        emitEvent { it.onAddedToStage() }
    }

    /**
     * No status check: self is set OFF_STAGE locally before the stop message is sent, and the
     * removed-from-stage event fires even if self was never on stage.
     */
    override suspend fun leave() {
        DyteLogger.info("DyteStage::leave::")
        self._stageStatus = StageStatus.OFF_STAGE
        roomNodeSocket.sendMessage(OutboundMeetingEventType.STOP_PRESENTING, null)
        emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.emitEvent { it.onStageStatusUpdated(self.stageStatus) }
        emitEvent { it.onRemovedFromStage() }
    }

    /**
     * Host-only; without canAcceptRequests it throws UnsupportedOperationException after logging.
     * Nothing local changes here, and stage statuses and _accessRequests are updated only by the
     * socket listeners.
     */
    override suspend fun kick(id: String) {
        DyteLogger.info("DyteStage::kick::$id")
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteStage::unauthorized_kick")
            throw UnsupportedOperationException("not allowed to kick stage participant")
        }

        roomNodeSocket.sendMessage(
            OutboundMeetingEventType.REMOVE_PEER_FROM_STAGE,
            buildJsonObject {
                put("id", JsonPrimitive(id))
                put("type", JsonPrimitive("REQUESTED_BY_MODERATOR"))
            },
        )
    }

    /**
     * Wraps the single id in a one-element array, the same shape grantAccessAll sends under the
     * same message type, with roomJoined set to false.
     */
    override suspend fun grantAccess(id: String) {
        DyteLogger.info("DyteStage::grantAccess::$id")
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteStage::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        val idToAccept = buildJsonArray {
            addJsonObject {
                put("id", JsonPrimitive(id))
                put("roomJoined", JsonPrimitive(false))
            }
        }
        roomNodeSocket.sendMessage(OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST, idToAccept)
    }

    /**
     * Sends one message covering every pending request; with no requests the array is empty but
     * still sent. _accessRequests is not cleared here, since entries leave it only through the
     * listeners.
     */
    override suspend fun grantAccessAll() {
        DyteLogger.info("DyteStage::grantAccessAll::")
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteStage::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }

        val idToAccept = _accessRequests.map {
            buildJsonObject {
                put("id", JsonPrimitive(it.id))
                put("roomJoined", JsonPrimitive(false))
            }
        }
        roomNodeSocket.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
            buildJsonArray { idToAccept.forEach { add(it) } },
        )
    }

    /**
     * Rejection takes a single object with only the id, unlike acceptance, which sends an array.
     */
    override suspend fun denyAccess(id: String) {
        DyteLogger.info("DyteStage::denyAccess::$id")
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteStage::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }

        val payload = buildJsonObject {
            put("id", JsonPrimitive(id))
        }
        roomNodeSocket.sendMessage(OutboundMeetingEventType.REJECT_PRESENTING_REQUEST, payload)
    }

    /**
     * Requires the same host permission as the other moderation calls; with no pending requests no
     * message is sent.
     */
    override suspend fun denyAccessAll() {
        DyteLogger.info("DyteStage::denyAccessAll::")
        if (!permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteStage::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }
        // The ids are copied into a separate list first, and the loop below walks that copy rather
        // than _accessRequests.
        val ids = _accessRequests.map { it.id }
        // One reject event is sent per pending request
        ids.forEach {
            val payload = buildJsonObject {
                put("id", JsonPrimitive(it))
            }
            roomNodeSocket.sendMessage(
                OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
                payload,
            )
        }
    }
}
