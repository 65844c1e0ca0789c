package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteSelectedPeers
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.utils.ReadHeavyMutableList
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The meeting's remote participants: who joined, who is on the grid page shown (the active ones),
 * who is pinned, who shares a screen and who speaks. It is fed by the room node's peer events
 * (subscribed in [init]), by HiveController's broadcasts and by the media layer, and reports to
 * [DyteParticipantEventsListener]s and to the [DyteParticipantUpdateListener]s of each
 * participant. The local participant is not in [joinedParticipants].
 *
 * Grid pages: the joined participants (on stage only, in webinars and livestreams) are ordered
 * pinned first, then the selected peers (compulsory, then active speakers), then in join order,
 * and cut into pages of the preset's grid size. On the hive path the peers entering the page shown
 * are activated and those leaving it deactivated, so only their video is consumed.
 */
internal class ParticipantController(
    private val controllerContainer: IControllerContainer,
    internal val scope: CoroutineScope,
) : EventEmitter<DyteParticipantEventsListener>(), IParticipantController {

    /**
     * Join order is kept: the grid sort is stable, so peers neither pinned nor selected stay in
     * this order.
     */
    val joinedParticipants = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()

    /**
     * The participants on the grid page shown; replaced as a whole on each page change.
     */
    @Volatile
    var activeParticipants: List<DyteJoinedMeetingParticipant> = emptyList()
        private set

    /**
     * The joined participants as plain details; listeners get this list itself.
     */
    internal val _allParticipants: MutableList<DyteParticipant> = CopyOnWriteArrayList()

    /**
     * The live list is returned, not a copy, so a held reference sees later replacements.
     */
    override val allParticipants: List<DyteParticipant>
        get() = _allParticipants

    @Volatile
    var pinnedParticipant: DyteJoinedMeetingParticipant? = null
        private set

    private val _screenshareParticipants = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()

    /**
     * Everyone sharing a screen, the local participant included.
     */
    val screenshareParticipants: List<DyteJoinedMeetingParticipant>
        get() = _screenshareParticipants.toSafeList()

    /**
     * The ids of activeParticipants, always written together with it in showPeers.
     */
    @Volatile
    override var currentActiveGridParticipantsHive: Set<String> = emptySet()

    /**
     * Written only under gridMutex; volatile because updateActiveParticipantsWithPriorities reads
     * it without the lock.
     */
    @Volatile
    override var currentPageNumber: Int = 0
        private set

    /**
     * The hive selected peers; replaced on each room join. Guarded by this controller's monitor.
     */
    private var selectedPeers = DyteSelectedPeers()
    /**
     * The last speaker id reported, so speaker events fire only when it changes; reset on each
     * room join.
     */
    private var lastActiveSpeakerId: String? = null

    /**
     * Serialises page computation and hive activation so concurrent refreshes cannot interleave
     * their add and remove lists.
     */
    private val gridMutex = Mutex()

    private val participantUpdateListeners =
        ConcurrentHashMap<String, EventEmitter<DyteParticipantUpdateListener>>()

    internal val roomNodeController: IRoomNodeController
        get() = controllerContainer.roomNodeController

    private val isHive: Boolean
        get() = roomNodeController is HiveController

    /**
     * The participant the selected peers name as the one speaking, the local one included.
     */
    val activeSpeaker: DyteJoinedMeetingParticipant?
        get() = synchronized(this) { selectedPeers.activeSpeakerId.value }?.let { findParticipant(it) }

    override val gridPagesInfo: GridInfo
        get() {
            // With 7 peers and a page size of 3 there are 3 pages; on page 2, next is false and
            // previous true. With no peers the count is 0 and both are false.
            val pageCount = pageCount(gridParticipants().size)
            val page = currentPageNumber
            return GridInfo(pageCount, page, page < pageCount - 1, page > 0)
        }

    /**
     * Registers the room-node peer events; called once the controllers are built.
     */
    fun init() {
        val roomNodeSocket = controllerContainer.roomNodeSocketService
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // The event type fixes the payload class; any other payload makes the cast
                    // throw.
                    onPeerJoined(event.payload as WebSocketMeetingPeerUser)
                }
            },
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    onPeerLeft(event.payload as WebSocketPeerLeftModel)
                }
            },
        )
        // Self mute echoes go to SelfController; here only other peers are found, so they are the
        // ones updated.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    onPeerAudioMuted(event.payload as WebSocketPeerMuteModel)
                }
            },
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    onPeerAudioUnmuted(event.payload as WebSocketPeerMuteModel)
                }
            },
        )
        // The room node announces pin changes as a room message
        // {"roomMessageType": "pinPeer", "pinnedPeerId": <id or null>}; other room messages are
        // left to SelfController and MetaController.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload = (event.payload as WebSocketRoomMessage).payload.jsonObject
                    if (payload["roomMessageType"]?.jsonPrimitive?.contentOrNull == "pinPeer") {
                        // A JSON null pinnedPeerId gives a null id here, which clears the pin.
                        onPinPeer(payload["pinnedPeerId"]?.jsonPrimitive?.contentOrNull)
                    }
                }
            },
        )
    }

    /**
     * The room state carries no participant data; the peers come with the join reply.
     */
    override fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
    }

    /**
     * Replaces the participants with the join reply's peers (the local one left out), so a
     * repeated or renewed join starts over; the grid is filled by the following page refresh.
     */
    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        val selfId = controllerContainer.selfController.self.id
        val participants = webSocketJoinRoomModel.peers
            .filter { it.id != selfId }
            .map { createParticipant(it) }
        joinedParticipants.clear()
        joinedParticipants.addAll(participants)
        _screenshareParticipants.clear()
        // Emptied without deactivating anyone, so the next showPeers treats every peer on the page
        // as new and activates it.
        activeParticipants = emptyList()
        currentActiveGridParticipantsHive = emptySet()
        // Guarded by the monitor because the selection and speaker fields are read under it
        // elsewhere.
        synchronized(this) {
            selectedPeers = DyteSelectedPeers()
            lastActiveSpeakerId = null
        }
        updateAllParticipants()
        // This comes after the participants are replaced, so the pin resolves to the new objects.
        // It also launches a grid refresh unless the pin stays empty.
        onPinPeer(webSocketJoinRoomModel.pinnedPeerId)
        triggerOnUpdate()
    }

    /**
     * The socket-service join succeeded (hive path): the session starts on the first grid page.
     */
    override suspend fun handleSocketServiceRoomJoined() {
        // Under the mutex so a refresh in flight cannot compute with a half-updated page.
        gridMutex.withLock { currentPageNumber = 0 }
    }

    /**
     * Socket-service room events about participants; [handleChatRoomEvent] hands its events here.
     * Every peer change reaches this controller through the room node's events or HiveController's
     * broadcasts, so none needs handling here; any that arrives is logged.
     */
    suspend fun handleSocketServiceEvent(event: Int, payload: ByteArray) {
        DyteLogger.info("ParticipantController::handleSocketServiceEvent::unhandled event $event (${payload.size} bytes)")
    }

    fun onPeerJoined(peer: WebSocketMeetingPeerUser) {
        // The local participant's own join echo is never added to the joined list.
        if (peer.id == controllerContainer.selfController.self.id) return
        val participant = createParticipant(peer)
        // A peer joining again (a reconnect under the same id) replaces its old entry.
        joinedParticipants.removeAll(ExistingParticipantMatcher(participant))
        // Appended last, so a rejoining peer moves to the end of the join order.
        joinedParticipants.add(participant)
        updateAllParticipants()
        emitEvent(ParticipantJoinNotifier(participant))
        // A speaker that was waiting for this join is reported now.
        emitActiveSpeakerIfChanged()
        triggerOnUpdate()
        // The grid refresh runs later, so listeners get onUpdate before the active participants
        // change.
        scope.launch { refreshGridParticipantsHive() }
    }

    fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        // A leave for an unknown peer is ignored entirely.
        val participant = joinedParticipants.find(PeerToRemoveMatcher(webSocketPeerLeftModel)) ?: return
        joinedParticipants.removeAll(LeftPeerMatcher(webSocketPeerLeftModel))
        if (HasScreenShareTrackFilter(participant)) {
            participant._screenShareTrack = null
            _screenshareParticipants.removeAll(IsSameParticipantFilter(participant))
            emitEvent(ScreenShareEndedNotifier(participant))
        }
        if (pinnedParticipant?.id == participant.id) {
            // The unpin comes before the update listeners are dropped below, so they still get the
            // unpinned event.
            onPinPeer(null)
        }
        // The peer then no longer orders the grid or counts as speaker; the next line reports any
        // speaker change.
        synchronized(this) { selectedPeers.delete(participant.id) }
        emitActiveSpeakerIfChanged()
        controllerContainer.platformUtilsProvider.getVideoUtils().destroyView(participant)
        // Dropped after every per-participant event above has been sent.
        removeParticipantUpdateListeners(participant)
        updateAllParticipants()
        emitEvent(ParticipantLeaveNotifier(participant))
        triggerOnUpdate()
        scope.launch { refreshGridParticipantsHive() }
    }

    /**
     * A null or unknown id clears the pin. The pinned participant leads the first grid page.
     */
    fun onPinPeer(peerId: String?) {
        // The local participant can be pinned but is never in the grid, so its pin leads no page.
        val pinned = peerId?.let { id ->
            joinedParticipants.find(HasPinnedIdFilter(id)) ?: controllerContainer.selfController.self.takeIf { it.id == id }
        }
        val previous = pinnedParticipant
        // Compared as objects: after a join rebuilt the participants, the same id is a new pin.
        if (pinned === previous) return
        // Set before the events, so listeners that read pinnedParticipant see the new value.
        pinnedParticipant = pinned
        previous?.let {
            emitEvent(ParticipantUnpinnedNotifier(it))
            emitToUpdateListeners(it, UnpinnedNotifier)
        }
        pinned?.let {
            emitEvent(ParticipantPinnedNotifier(it))
            emitToUpdateListeners(it, PinnedNotifier)
        }
        // A refresh is launched only when the pin actually changed.
        scope.launch { refreshGridParticipantsHive() }
    }

    fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant = joinedParticipants.find(MutedPeerMatcher(webSocketPeerMuteModel)) ?: return
        updateAudio(participant, false)
    }

    fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant = joinedParticipants.find(UnmutedPeerMatcher(webSocketPeerMuteModel)) ?: return
        updateAudio(participant, true)
    }

    /**
     * The consumer stays, paused, with its track; only the video state changes.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val participant = joinedParticipants.find(HasConsumerIdFilter(webSocketConsumerClosedModel.id)) ?: return
        updateVideo(participant, false)
    }

    fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel) {
        val participant = joinedParticipants.find(HasResumedConsumerIdFilter(webSocketConsumerResumedModel)) ?: return
        updateVideo(participant, true)
    }

    /**
     * The participant's video consumer was paused or closed, so its track is dropped with the state.
     */
    override fun onParticipantVideoMuted(participant: DyteJoinedMeetingParticipant) {
        // Unlike onPeerVideoMuted, the track is dropped with the state.
        participant._videoTrack = null
        updateVideo(participant, false)
    }

    override fun onParticipantVideoUnmuted(participant: DyteJoinedMeetingParticipant, videoTrack: VideoStreamTrack) {
        participant._videoTrack = videoTrack
        updateVideo(participant, true)
    }

    /**
     * For the local participant, whose state and participant events are already set; tells its
     * own update listeners.
     */
    fun onAudioUpdate(participant: DyteMeetingParticipant) {
        emitToUpdateListeners(participant, AudioUpdateNotifier(participant))
    }

    fun onVideoUpdate(participant: DyteMeetingParticipant) {
        emitToUpdateListeners(participant, VideoUpdateNotifier(participant))
    }

    override fun onPeerScreenShareStarted(participant: DyteJoinedMeetingParticipant) {
        // A repeated start is not listed twice, but its events are sent again.
        if (_screenshareParticipants.find(IsSameParticipantFilter(participant)) == null) {
            _screenshareParticipants.add(participant)
        }
        emitEvent(ScreenShareStartedNotifier(participant))
        emitToUpdateListeners(participant, ScreenShareStartedUpdateNotifier)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnScreenShareUpdate(screenshareParticipants))
    }

    /**
     * Reported once per share: a share already ended, or never started, is ignored.
     */
    override fun onPeerScreenSharedEnded(participant: DyteJoinedMeetingParticipant) {
        // removeAll tells whether the participant was listed; if not, nothing is destroyed or
        // reported.
        if (!_screenshareParticipants.removeAll(IsSameParticipantFilter(participant))) return
        controllerContainer.platformUtilsProvider.getVideoUtils().destroyScreenShare(participant)
        emitEvent(ScreenShareEndedEventsNotifier(participant))
        emitToUpdateListeners(participant, ScreenShareEndedUpdatesNotifier)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnScreenShareUpdate(screenshareParticipants))
    }

    /**
     * The full selection: peers no longer selected are dropped, compulsory peers get a negative
     * priority and the audio peers their order, the loudest first.
     */
    fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        // Compulsory [a] with audio [b, c] gives a:-1, b:1, c:2, so compulsory peers rank before
        // every speaker.
        val peersWithPriority =
            (webSocketSelectedPeersModel.compulsoryPeers ?: emptyList()).map { PeerWithPriority(it, -1) } +
                webSocketSelectedPeersModel.audioPeers.mapIndexed { index, peerId -> PeerWithPriority(peerId, index + 1) }
        synchronized(this) {
            // Unselected peers are removed before the new priorities are applied, so the result is
            // exactly this selection.
            selectedPeers.getPeers()
                .filter { peerId -> peersWithPriority.none { it.peerId == peerId } }
                .forEach { selectedPeers.delete(it) }
        }
        // A full selection always refreshes the first page, even when no position changed.
        updateActiveParticipantsWithPriorities(peersWithPriority, refresh = true)
    }

    override fun onSelectedPeersDiff(entries: List<PeerWithPriority>) {
        updateActiveParticipantsWithPriorities(entries)
    }

    /**
     * Applies the priorities to the selected peers, reports a new active speaker, and refreshes the
     * first grid page, which they order, when a position changed or [refresh] asks for it.
     */
    override fun updateActiveParticipantsWithPriorities(peersWithPriority: List<PeerWithPriority>, refresh: Boolean) {
        var changed = refresh
        synchronized(this) {
            peersWithPriority.forEach {
                // Any result other than -1 counts as a changed position.
                if (selectedPeers.add(it.peerId, it.priority) != -1) changed = true
            }
        }
        emitActiveSpeakerIfChanged()
        // Only the first page is refreshed; a later page keeps its peers until the next page
        // change or refresh.
        if (changed && currentPageNumber == 0) {
            scope.launch { refreshGridParticipantsHive() }
        }
    }

    /**
     * An unknown page is logged and ignored; the first page is always there. The active
     * participants are reported even when the page shows the same ones.
     */
    override suspend fun setPage(newPageNumber: Int) {
        gridMutex.withLock {
            val participants = gridParticipants()
            // Page 0 is valid even with no peers. With 7 peers and a page size of 3, pages 0 to 2
            // are accepted and 3 is rejected.
            if (newPageNumber < 0 || (newPageNumber > 0 && newPageNumber >= pageCount(participants.size))) {
                DyteLogger.warn("ParticipantController::setPage::no page $newPageNumber")
                return
            }
            currentPageNumber = newPageNumber
            // Not forced, so only peers new to the page are activated.
            showPeers(pagePeerIds(participants, newPageNumber), false)
            emitEvent(ActiveParticipantsNotifier(this))
        }
    }

    /**
     * Recomputes the page shown, the last one when it no longer exists; [force] activates all its
     * peers again, as after the receiving transport was recreated.
     */
    override suspend fun refreshGridParticipantsHive(force: Boolean) {
        gridMutex.withLock {
            val participants = gridParticipants()
            // With 4 peers and a page size of 3, page 1 becomes page 0 once one peer leaves. With
            // no peers it stays 0.
            currentPageNumber = currentPageNumber.coerceAtMost((pageCount(participants.size) - 1).coerceAtLeast(0))
            // showPeers is left of the ||, so it runs even when force is true.
            if (showPeers(pagePeerIds(participants, currentPageNumber), force) || force) {
                emitEvent(ActiveParticipantsNotifier(this))
            }
        }
    }

    override suspend fun updateActiveParticipantsHiveNode(peerIds: List<String>, force: Boolean) {
        gridMutex.withLock {
            // The ids are used as given; ids that are not joined are dropped in showPeers.
            if (showPeers(peerIds, force) || force) emitEvent(ActiveParticipantsNotifier(this))
        }
    }

    /**
     * Hive meetings send a BroadcastMessage; room-node meetings a ROOM_MESSAGE {"type", "payload"}.
     * Only plain values travel, so other values are sent as their text.
     */
    override suspend fun broadcastMessage(type: String, data: Map<String, Any?>) {
        // A nested map or list is sent as its text; listOf(1, 2) becomes the string "[1, 2]".
        val payload = JsonObject(data.mapValues { (_, value) -> toJsonValue(value) })
        val hiveController = roomNodeController as? HiveController
        if (hiveController != null) {
            hiveController.broadcastMessage(type, payload)
        } else {
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.ROOM_MESSAGE,
                buildJsonObject {
                    put("type", JsonPrimitive(type))
                    put("payload", payload)
                },
            )
        }
    }

    override fun getVideoView(dyteMeetingParticipant: DyteJoinedMeetingParticipant): VideoView? =
        controllerContainer.platformUtilsProvider.getVideoUtils().getVideoView(dyteMeetingParticipant)

    override fun getScreenShareView(dyteMeetingParticipant: DyteJoinedMeetingParticipant): VideoView =
        controllerContainer.platformUtilsProvider.getVideoUtils().getScreenShareView(dyteMeetingParticipant)

    override fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener,
    ) {
        // Listeners are keyed by id, so they survive a rejoin that replaces the participant
        // object; a leave drops them.
        participantUpdateListeners.getOrPut(dyteMeetingParticipant.id) { EventEmitter() }
            .addMainThreadListener(dyteParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener,
    ) {
        participantUpdateListeners[dyteMeetingParticipant.id]?.removeMainThreadListener(dyteParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant) {
        participantUpdateListeners.remove(dyteMeetingParticipant.id)
    }

    override fun updatePeerStageStatus(
        peerId: String,
        updatedStageStatus: StageStatus,
    ): IParticipantController.UpdatePeerStageStatusResult? {
        val participant = joinedParticipants.find(PeerToUpdateMatcher(peerId)) ?: return null
        val oldStageStatus = participant._stageStatus
        // An unchanged status returns null and notifies no one.
        if (oldStageStatus == updatedStageStatus) return null
        participant._stageStatus = updatedStageStatus
        emitToUpdateListeners(participant, PeerUpdateNotifier(participant))
        return IParticipantController.UpdatePeerStageStatusResult(oldStageStatus, participant)
    }

    /**
     * The local participant's update listeners and selection follow it to its new peer id.
     */
    override fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String) {
        // Moved only if the old id had listeners; an emitter already at the new id is replaced.
        participantUpdateListeners.remove(oldPeerId)?.let { participantUpdateListeners[newPeerId] = it }
        synchronized(this) { selectedPeers.delete(oldPeerId) }
    }

    /**
     * Tells the participant listeners that the participants changed (joins, leaves, stage).
     */
    fun triggerOnUpdate() {
        emitEvent { it.onUpdate(controllerContainer.participants) }
    }

    private fun createParticipant(peer: WebSocketMeetingPeerUser): DyteJoinedMeetingParticipant {
        val participant = WebSocketMeetingPeerUser.fromWebSocketMeetingPeerUser(
            peer,
            controllerContainer.selfController.self,
            this,
            controllerContainer.hostController,
        )
        // Both start off, so only a peer that has them on is set, and notifies listeners.
        if (peer.audioEnabled) participant._audioEnabled = true
        if (peer.videoEnabled) participant._videoEnabled = true
        return participant
    }

    /**
     * The media layer may have set the state already (and so told the participant listeners); it
     * is set only when it differs, and the participant's update listeners are told either way.
     */
    private fun updateAudio(participant: DyteJoinedMeetingParticipant, enabled: Boolean) {
        if (participant._audioEnabled != enabled) participant._audioEnabled = enabled
        emitToUpdateListeners(participant, AudioUpdateNotifier(participant))
    }

    private fun updateVideo(participant: DyteJoinedMeetingParticipant, enabled: Boolean) {
        if (participant._videoEnabled != enabled) participant._videoEnabled = enabled
        emitToUpdateListeners(participant, VideoUpdateNotifier(participant))
    }

    private fun emitToUpdateListeners(
        participant: DyteMeetingParticipant,
        notifier: (DyteParticipantUpdateListener) -> Unit,
    ) {
        participantUpdateListeners[participant.id]?.emitEvent(notifier)
    }

    private fun updateAllParticipants() {
        // Plain details are taken from a snapshot, so later changes to a participant do not alter
        // this list.
        val participants = joinedParticipants.toSafeList()
            .map { DyteParticipant(it.id, it.name, it.picture, it.clientSpecificId) }
        _allParticipants.clear()
        _allParticipants.addAll(participants)
        emitEvent(AllParticipantsUpdatedNotifier(this))
    }

    private fun emitActiveSpeakerIfChanged() {
        val speaker = synchronized(this) {
            val id = selectedPeers.activeSpeakerId.value
            // These returns leave emitActiveSpeakerIfChanged itself; the synchronized block is
            // inline, so nothing is emitted.
            if (id == lastActiveSpeakerId) return
            // A speaker whose join has not been handled yet is told once it is (onPeerJoined).
            val speaker = id?.let { findParticipant(it) ?: return }
            // Updated only once the speaker can be reported, so a deferred speaker is retried on
            // the next call.
            lastActiveSpeakerId = id
            speaker
        }
        // A null id means the selection names no speaker.
        if (speaker != null) {
            emitEvent(ActiveSpeakerChangedNotifier(speaker))
        } else {
            emitEvent(NoActiveSpeakerNotifier)
        }
    }

    private fun findParticipant(peerId: String): DyteJoinedMeetingParticipant? =
        joinedParticipants.find(ActivePeerIdMatcher(peerId))
            ?: controllerContainer.selfController.self.takeIf { it.id == peerId }

    /**
     * The joined participants the grid shows, in grid order.
     */
    private fun gridParticipants(): List<DyteJoinedMeetingParticipant> {
        val meetingType = controllerContainer.metaController.meetingType
        val joined = joinedParticipants.toSafeList().let { joined ->
            if (meetingType == DyteMeetingType.WEBINAR || meetingType == DyteMeetingType.LIVESTREAM) {
                // In webinars and livestreams only peers on stage take grid tiles.
                joined.filter { it.stageStatus == StageStatus.ON_STAGE }
            } else {
                joined
            }
        }
        val pinnedId = pinnedParticipant?.id
        val selected = synchronized(this) { selectedPeers.getPeers() }
        // With joined [a, b, c, d], pinned c and selected [d, b], the order is c, d, b, a; -1 puts
        // the pin before selection index 0.
        return joined.sortedBy { participant ->
            when {
                participant.id == pinnedId -> -1
                participant.id in selected -> selected.indexOf(participant.id)
                else -> Int.MAX_VALUE
            }
        }
    }

    /**
     * At least 1, so pageCount never divides by zero.
     */
    private fun pageSize(): Int =
        controllerContainer.selfController.self.presetInfo.gridInfo.maxVideoCount.coerceAtLeast(1)

    /**
     * Ceiling division: 7 peers with a size of 3 give 3 pages, and 0 peers give 0.
     */
    private fun pageCount(participantCount: Int): Int = (participantCount + pageSize() - 1) / pageSize()

    /**
     * With a size of 3, page 2 holds entries 6 to 8, or fewer on the last page.
     */
    private fun pagePeerIds(participants: List<DyteJoinedMeetingParticipant>, page: Int): List<String> =
        participants.drop(page * pageSize()).take(pageSize()).map(JoinedPeerIdSelector)

    /**
     * Makes [peerIds] the active participants and tells whether they changed. On the hive path the
     * peers new to the grid (all of them when [force]) are activated and those gone from it
     * deactivated. Runs under [gridMutex].
     */
    private suspend fun showPeers(peerIds: List<String>, force: Boolean): Boolean {
        val previous = activeParticipants
        // Ids not in joinedParticipants, the local one included, are skipped, so a page may show
        // fewer tiles.
        val active = peerIds.mapNotNull { peerId -> joinedParticipants.find(PeerIdMatcher(peerId)) }
        currentActiveGridParticipantsHive = active.map(JoinedPeerIdSelector).toSet()
        activeParticipants = active
        if (isHive) {
            val participantsToAdd =
                if (force) active else active.filter { participant -> previous.none(ExistingActiveParticipantMatcher(participant)) }
            val participantsToRemove = previous.filter { participant -> active.none(IsSameParticipantFilter(participant)) }
            // Called with gridMutex held, so a single add and remove set applies at a time.
            processNewPageChanges(participantsToAdd, participantsToRemove)
        }
        // Ids are compared in order, so a reordered page counts as changed.
        return previous.map(JoinedPeerIdSelector) != active.map(JoinedPeerIdSelector)
    }

    private fun toJsonValue(value: Any?) = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
