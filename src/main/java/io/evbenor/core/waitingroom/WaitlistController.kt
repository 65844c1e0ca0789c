package io.evbenor.core.waitingroom

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import socket.room.GetWaitingRoomRequestsResponse
import socket.room.Peer
import socket.room.WaitingRoomDecisionRequest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The waiting room, over the socket service on both media paths.
 *
 * For the local user, left WAITING by a join reply with `waitlisted`, the host's answer comes as
 * WAITING_ROOM_REQUEST_ACCEPTED or WAITING_ROOM_REQUEST_REJECTED (payload ignored). Accepted: the
 * status becomes ACCEPTED, the internal listeners get onWaitlistEntryAccepted and [joinAgain] runs
 * the join again with its end (the server now answers it without `waitlisted`). Rejected: the
 * status becomes REJECTED and the internal listeners get onWaitlistEntryRejected.
 *
 * Hosts who may accept waiting peers ask for them with GET_WAITING_ROOM_REQUESTS (no payload, reply
 * GetWaitingRoomRequestsResponse) once joined, and are pushed the same message on that id when the
 * list changes. ACCEPT_WAITING_ROOM_REQUESTS and DENY_WAITING_ROOM_REQUESTS carry a
 * WaitingRoomDecisionRequest; the server then answers the peer and pushes the hosts the new list.
 * The decided peer leaves the list before the decision goes out, so that push does not report it
 * closed.
 * [DyteWaitlistEventsListener]s hear of peers that start waiting, that this host accepts or
 * rejects, and that leave the list otherwise (closed).
 */
internal class WaitlistController(
    private val controllerContainer: IControllerContainer,
    private val scope: CoroutineScope,
    private val joinAgain: suspend () -> Unit,
) : EventEmitter<DyteWaitlistEventsListener>(), IWaitlistController, InternalEvents {

    /**
     * Lets callers iterate waitlistedParticipants while a coroutine replaces its contents.
     */
    private val _waitlistedParticipants = CopyOnWriteArrayList<DyteWaitlistedParticipant>()

    /**
     * The live list rather than a copy, so a held reference sees later updates.
     */
    override val waitlistedParticipants: List<DyteWaitlistedParticipant>
        get() = _waitlistedParticipants

    private val socketServiceEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Each message is handled in its own coroutine, off the socket's thread.
            scope.launch { handleSocketServiceEvent(event, payload) }
        }
    }

    /**
     * Registers the internal and socket-service listeners; called once the controllers are built.
     */
    fun init() {
        // Registered for onRoomJoined, which loads the list for hosts.
        controllerContainer.internalEventEmitter.addListener(this)
        val socketService = controllerContainer.sockratesSocketService
        socketService.subscribe(RoomEvent.WAITING_ROOM_REQUEST_ACCEPTED.id, socketServiceEventListener)
        socketService.subscribe(RoomEvent.WAITING_ROOM_REQUEST_REJECTED.id, socketServiceEventListener)
        // This id carries both the reply to the request and the server's pushes of a changed list.
        socketService.subscribe(RoomEvent.GET_WAITING_ROOM_REQUESTS.id, socketServiceEventListener)
    }

    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Only peers allowed to accept requests fetch the list on join; pushes on that id are
        // handled either way.
        if (!controllerContainer.selfController.self.permissions.waitingRoom.canAcceptRequests) return
        // Loaded without blocking the join callback; failures are only logged.
        scope.launch { loadWaitlistedParticipants() }
    }

    override suspend fun acceptWaitlistedRequest(id: String) {
        DyteLogger.info("WaitlistController::acceptWaitlistedRequest::$id")
        // Null means the id was not listed: the decision went out, but no event is emitted.
        val participant = sendDecision(RoomEvent.ACCEPT_WAITING_ROOM_REQUESTS, id) ?: return
        emitEvent { it.onWaitListParticipantAccepted(participant) }
    }

    override suspend fun rejectWaitlistedRequest(id: String) {
        DyteLogger.info("WaitlistController::rejectWaitlistedRequest::$id")
        val participant = sendDecision(RoomEvent.DENY_WAITING_ROOM_REQUESTS, id) ?: return
        emitEvent { it.onWaitListParticipantRejected(participant) }
    }

    /**
     * Takes [peerId] off the list, then sends the decision; returns the listed participant, if any.
     */
    private suspend fun sendDecision(event: RoomEvent, peerId: String): DyteWaitlistedParticipant? {
        // Removed before sending, so the list the server pushes after the decision lacks this peer
        // and updateWaitlist reports no close.
        val participant = _waitlistedParticipants.find { it.id == peerId }?.also { _waitlistedParticipants.remove(it) }
        // Fire-and-forget: no reply is awaited, so a refused decision is not seen here.
        controllerContainer.sockratesSocketService.send(
            event.id,
            WaitingRoomDecisionRequest.ADAPTER.encode(WaitingRoomDecisionRequest(peer_ids = listOf(peerId))),
        )
        return participant
    }

    private suspend fun handleSocketServiceEvent(event: Int, payload: ByteArray?) {
        when (event) {
            RoomEvent.WAITING_ROOM_REQUEST_ACCEPTED.id -> onSelfAccepted()
            RoomEvent.WAITING_ROOM_REQUEST_REJECTED.id -> onSelfRejected()
            RoomEvent.GET_WAITING_ROOM_REQUESTS.id -> {
                try {
                    // A null payload decodes as an empty message, giving an empty list that
                    // reports every listed peer closed.
                    updateWaitlist(GetWaitingRoomRequestsResponse.ADAPTER.decode(payload ?: ByteArray(0)).requests)
                } catch (e: Exception) {
                    // A payload that fails to decode leaves the list as it was.
                    DyteLogger.error("WaitlistController::handleSocketServiceEvent::bad waiting room requests", e)
                }
            }
        }
    }

    /**
     * Only a waiting local user is let in, so a repeated answer does not join twice.
     */
    private suspend fun onSelfAccepted() {
        val self = controllerContainer.selfController.self
        if (self.waitListStatus != WaitListStatus.WAITING) return
        DyteLogger.info("WaitlistController::accepted from the waiting room")
        // Set before the listeners run and before the rejoin, so both already see ACCEPTED.
        self._waitListStatus = WaitListStatus.ACCEPTED
        controllerContainer.internalEventEmitter.emitEvent { it.onWaitlistEntryAccepted() }
        // Suspends this event's coroutine until the repeated join ends.
        joinAgain()
    }

    private fun onSelfRejected() {
        val self = controllerContainer.selfController.self
        // As on acceptance, an answer that finds the user not WAITING is dropped.
        if (self.waitListStatus != WaitListStatus.WAITING) return
        DyteLogger.info("WaitlistController::rejected from the waiting room")
        self._waitListStatus = WaitListStatus.REJECTED
        controllerContainer.internalEventEmitter.emitEvent { it.onWaitlistEntryRejected() }
    }

    private suspend fun loadWaitlistedParticipants() {
        try {
            val response = controllerContainer.sockratesSocketService
                .requestResponse(RoomEvent.GET_WAITING_ROOM_REQUESTS.id, null)
            // Null means the request failed; a timeout throws ResponseTimeoutException and lands
            // in the catch below.
            if (response == null) {
                DyteLogger.warn("WaitlistController::loadWaitlistedParticipants::no response")
                return
            }
            // The reply has the shape of the server's pushes, so both go through updateWaitlist.
            updateWaitlist(GetWaitingRoomRequestsResponse.ADAPTER.decode(response).requests)
        } catch (e: Exception) {
            DyteLogger.error("WaitlistController::loadWaitlistedParticipants::failed", e)
        }
    }

    /**
     * Replaces the list with [peers]: the new ones have joined the waiting room, the missing ones
     * have left it.
     */
    private fun updateWaitlist(peers: List<Peer>) {
        // Example: listed a, b and given b, c: b keeps its object, a is reported closed and c
        // joined.
        val previous = _waitlistedParticipants.toList()
        // Known ids keep their existing objects, so listeners holding one see the same instance;
        // only new ids get new objects.
        val waiting = peers.map { peer ->
            previous.find { it.id == peer.peer_id }
                ?: DyteWaitlistedParticipant(peer.peer_id, peer.user_id, peer.display_name, null, this, scope)
        }
        _waitlistedParticipants.clear()
        _waitlistedParticipants.addAll(waiting)
        // Closed events go out before joined ones, with the list already holding the new entries.
        previous.filter { participant -> waiting.none { it.id == participant.id } }
            .forEach { participant -> emitEvent { it.onWaitListParticipantClosed(participant) } }
        waiting.filter { participant -> previous.none { it.id == participant.id } }
            .forEach { participant -> emitEvent { it.onWaitListParticipantJoined(participant) } }
    }
}
