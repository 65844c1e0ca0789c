/*
 * Runs each participant feature against the meeting server twice, once with useHive = false and
 * once with true, through one private scenario function and two @Test wrappers per feature. start
 * inits a client, waits for init, registers a Joining recorder and begins joinRoom without
 * waiting; joinCameraOff then waits for the join, and listen attaches an Events recorder to an
 * already joined client. The tests poll these recorders and the clients' lists with await, read or
 * drive the shared server (presets, waitlist, joined peers, room state under its lock) for checks,
 * and leave every client after each test.
 */
package io.evbenor.core.participants

import android.view.View
import io.evbenor.core.DyteError
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.Meetings.server
import io.evbenor.core.await
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelectedPeers
import io.evbenor.core.models.WaitListStatus
import meetingserver.Preset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The participants job through DyteMobileClient against the stand-in, on the room-node path
 * (useHive = false) and the socket-service path (useHive = true). Private test helpers: the
 * recording listeners, [start] (a client with its camera off, or one that waits) and [settle].
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ParticipantsTest {
    /** Records the participant events and room messages a client hears, as "event:name" lines. */
    private class Events : DyteParticipantEventsListener, DyteSelfEventsListener {
        /**
         * Ordered log of "event:name" strings. Tests only check membership with `in` or `any`, so
         * repeats or extra events never fail a check.
         */
        val seen = mutableListOf<String>()
        /**
         * Payloads are kept as delivered. A number sent as an Int comes back as a Long, as
         * broadcastMessages shows.
         */
        val messages = mutableListOf<Pair<String, Map<String, Any?>>>()

        override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) { seen += "join:${participant.name}" }
        override fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) { seen += "leave:${participant.name}" }
        override fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) { seen += "audio:${participant.name}:$audioEnabled" }
        override fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) { seen += "video:${participant.name}:$videoEnabled" }
        /**
         * The whole active list is flattened into one string, such as "active:[bob]", so checks
         * look for a name inside it.
         */
        override fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) { seen += "active:${active.map { it.name }}" }
        override fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) { seen += "speaker:${participant.name}" }
        override fun onNoActiveSpeaker() { seen += "no-speaker" }
        override fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) { seen += "pinned:${participant.name}" }
        override fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) { seen += "unpinned:${participant.name}" }
        /**
         * Heard by the client that was kicked. The host sees only a leave event.
         */
        override fun onRemovedFromMeeting() { seen += "removed" }
        override fun onRoomMessage(type: String, payload: Map<String, Any?>) { messages += type to payload }
    }

    /** Records what one participant's update listener hears. */
    private class Updates : DyteParticipantUpdateListener {
        /**
         * Only events for the one participant this listener was added to land here, and only while
         * it stays added.
         */
        val seen = mutableListOf<String>()

        override fun onAudioUpdate(isEnabled: Boolean) { seen += "audio:$isEnabled" }
        override fun onVideoUpdate(isEnabled: Boolean) { seen += "video:$isEnabled" }
        override fun onPinned() { seen += "pinned" }
        override fun onUnpinned() { seen += "unpinned" }
    }


    /** A client, its join callbacks and the waitlist statuses it heard. */
    private class Joining(val client: DyteMobileClient) : DyteSelfEventsListener {
        /**
         * Statuses in arrival order. Checks ask whether a status was heard, not whether it was the
         * last one.
         */
        val statuses = mutableListOf<WaitListStatus>()
        /**
         * joined and failed are set only by the joinRoom callbacks in start. Both stay false while
         * the client waits in the waiting room.
         */
        var joined = false
        var failed = false

        override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) { statuses += waitListStatus }
    }

    /** Inits (v2) a client as Meetings.joined does, with the camera on or off, and starts its join. */
    private fun start(meetingId: String, participantId: String, preset: String = "participant", camera: Boolean = true): Joining {
        // A fresh client per call. Every client is left again by leaveClients after the test.
        val client = Meetings.newClient()
        var initDone = false
        // Only enableVideo is changed on the v2 info, so the preset and ids are the same as for a
        // client Meetings.joined would make.
        val info = Meetings.infoV2(meetingId, participantId, preset).copy(enableVideo = camera)
        // An init failure throws inside the callback instead of recording a flag, so it can't be
        // mistaken for a join failure.
        client.init(info, { initDone = true }, { _: DyteError -> throw AssertionError("init of $participantId failed") })
        // The join starts only after init has reported success.
        await("init of $participantId") { initDone }
        // The self listener is added before joinRoom, so a waitlist status sent straight after the
        // join request is still recorded.
        return Joining(client).also { joining ->
            client.addSelfEventsListener(joining)
            // Returns without waiting. Callers await joined, failed or a status, depending on
            // whether the preset waits.
            client.joinRoom({ joining.joined = true }, { joining.failed = true })
        }
    }

    /** A plain participant joined with its camera off. */
    private fun joinCameraOff(meetingId: String, participantId: String): DyteMobileClient =
        start(meetingId, participantId, camera = false).also { await("join of $participantId") { it.joined } }.client

    /**
     * Runs after every test, failed ones included, so clients from one test never stay in the room
     * of the next.
     */
    @After
    fun leaveClients() = Meetings.leaveAll()

    /**
     * One recorder is registered as both the participant listener and the self listener, so joins,
     * media changes, removal and room messages all land in the same object.
     */
    private fun DyteMobileClient.listen() = Events().also {
        addParticipantEventsListener(it)
        addSelfEventsListener(it)
    }

    /**
     * first throws if no joined peer has that name, so callers await a non-empty joined list
     * before using it.
     */
    private fun DyteMobileClient.peer(name: String) = participants.joined.first { it.name == name }

    /** The kinds (sorted) of the producers of [producer] that [consumer] consumes, as the server has them. */
    private fun consumed(meetingId: String, consumer: String, producer: String): List<String> = synchronized(server.state.lock) {
        // Read under the server's lock so peers, producers and consumers are one consistent
        // snapshot.
        val room = server.state.room(meetingId)
        // Producer id to producer, for the producing user only.
        val producers = room.joinedPeers.filter { it.userId == producer }.flatMap { it.producers.values }.associateBy { it.id }
        // Consumers whose producer belongs to someone else find no entry and are dropped by
        // mapNotNull. Example: ann consuming bob's mic and camera gives ["audio", "video"], and
        // after bob's camera consumer closes it gives ["audio"].
        room.joinedPeers.filter { it.userId == consumer }.flatMap { it.consumers.values }.mapNotNull { producers[it.producerId]?.kind }.sorted()
    }

    /** Runs the main looper for [ms], for checks that something did not happen. */
    private fun settle(ms: Long = 1500) {
        // The await condition is only the clock passing the deadline. The timeout of ms + 5000
        // leaves room so the wait itself can't time out first; settle(500) waits about 500 ms
        // against a 5500 ms limit.
        val until = System.currentTimeMillis() + ms
        await("$ms ms", ms + 5_000) { System.currentTimeMillis() > until }
    }

    // Joined and active lists, participant events

    private fun listsAndEvents(useHive: Boolean) {
        // ann is the host; bob is a plain participant who joins with his camera off.
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "host")
        val events = ann.listen()
        // bob starts with his camera off so that his later enableVideo is a real change that
        // raises a video:true event.
        val bob = joinCameraOff(meetingId, "bob")
        await("bob in ann's lists") { "join:bob" in events.seen && ann.participants.active.any { it.name == "bob" } }
        // The joined list leaves out the local user: ann sees only bob, and bob sees only ann.
        assertEquals(listOf("bob"), ann.participants.joined.map { it.name })
        assertEquals(listOf("ann"), bob.participants.joined.map { it.name })
        assertTrue(events.seen.any { it.startsWith("active:") && "bob" in it })

        // Waiting for bob's mic first makes the mute a change from true to false, not a state ann
        // never saw.
        await("bob's mic") { ann.peer("bob").audioEnabled }
        bob.localUser.disableAudio()
        await("bob muted") { "audio:bob:false" in events.seen && !ann.peer("bob").audioEnabled }
        bob.localUser.enableVideo()
        await("bob's camera on") { "video:bob:true" in events.seen && ann.peer("bob").videoEnabled }
        bob.localUser.disableVideo()
        await("bob's camera off") { "video:bob:false" in events.seen && !ann.peer("bob").videoEnabled }

        // Both leave callbacks are empty. The leave is checked through ann's events and lists
        // instead.
        bob.leaveRoom({}, { _: DyteError -> })
        await("bob leaves") { "leave:bob" in events.seen && ann.participants.joined.isEmpty() && ann.participants.active.isEmpty() }
    }

    @Test fun joinedAndActiveListsAndEventsOnTheRoomNodePath() = listsAndEvents(useHive = false)
    @Test fun joinedAndActiveListsAndEventsOnTheSocketServicePath() = listsAndEvents(useHive = true)

    // Grid pages

    private fun gridPages(useHive: Boolean) {
        // Registered on the shared server before anyone joins with it. With one tile per page, two
        // other peers give pageCount 2, with pages 0 and 1.
        server.presets["one-tile"] = Preset("one-tile", gridSize = 1)
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "one-tile")
        val events = ann.listen()
        Meetings.joined(meetingId, "bob")
        Meetings.joined(meetingId, "cy")
        // ann's joined list holds bob and cy but not ann, which is what makes the two pages.
        await("two pages") { ann.participants.joined.size == 2 && ann.participants.gridPagesInfo.pageCount == 2 }
        await("first page") { ann.participants.active.size == 1 }
        val first = ann.participants.active.single()
        with(ann.participants.gridPagesInfo) {
            assertEquals(0, currentPageNumber)
            assertTrue(isNextPagePossible)
            assertFalse(isPreviousPagePossible)
        }

        // Cleared so that the active event awaited next can only come from the page change.
        events.seen.clear()
        ann.participants.setPage(1)
        await("second page") { ann.participants.gridPagesInfo.currentPageNumber == 1 && events.seen.any { it.startsWith("active:") } }
        val second = ann.participants.active.single()
        // A different participant object on page 1. Together with the next check, this shows that
        // bob and cy each fill one page.
        assertNotSame(first, second)
        assertEquals(setOf("bob", "cy"), setOf(first.name, second.name))
        assertTrue(ann.participants.gridPagesInfo.isPreviousPagePossible)
        // On the socket service the peer off the page is only heard: its camera's consumer closes.
        if (useHive) await("the first page's camera let go") { consumed(meetingId, "ann", first.userId) == listOf("audio") }

        // Page 2 does not exist when pageCount is 2. The check is that nothing changes, so the
        // test settles instead of awaiting.
        ann.participants.setPage(2)
        settle(500)
        assertEquals(1, ann.participants.gridPagesInfo.currentPageNumber)
        assertSame(second, ann.participants.active.single())
    }

    @Test fun gridPagesOnTheRoomNodePath() = gridPages(useHive = false)
    @Test fun gridPagesOnTheSocketServicePath() = gridPages(useHive = true)

    // Active speaker: only the socket-service path has a source (SELECTED_PEER / SELECTED_PEER_DIFF
    // broadcasts); the room node sends no speaker or audio-level event.

    @Test
    fun activeSpeakerFromSelectedPeersOnTheSocketServicePath() {
        // Socket-service path only. No other path gives a speaker to check.
        val meetingId = Meetings.newMeetingId(useHive = true)
        val ann = Meetings.joined(meetingId, "ann")
        val events = ann.listen()
        val bob = Meetings.joined(meetingId, "bob")
        // bob's mic is on after joining, so he becomes ann's active speaker without doing
        // anything.
        await("bob speaks") { "speaker:bob" in events.seen && ann.participants.activeSpeaker?.name == "bob" }
        // Muting the only other peer leaves ann with no active speaker, which raises
        // onNoActiveSpeaker.
        bob.localUser.disableAudio()
        await("nobody speaks") { "no-speaker" in events.seen && ann.participants.activeSpeaker == null }
    }

    /** A SELECTED_PEER_DIFF entry with the delete priority takes a compulsory peer out of the selection. */
    @Test
    fun deletePriorityTakesACompulsoryPeerOut() {
        val selected = DyteSelectedPeers()
        // ann goes in with -1 and bob with 1.
        selected.add("ann", -1)
        selected.add("bob", 1)
        // Adding ann again with this value returns -1 and removes her, so getPeers is left with
        // bob only.
        assertEquals(-1, selected.add("ann", 0xDADBEEF))
        assertEquals(listOf("bob"), selected.getPeers())
    }

    // Pin and unpin

    private fun pinAndUnpin(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "host")
        val bob = Meetings.joined(meetingId, "bob")
        val annEvents = ann.listen()
        val bobEvents = bob.listen()
        await("bob in ann's list") { ann.participants.joined.isNotEmpty() }
        // pin is called on ann's entry for bob, yet bob's own client hears pinned:bob as well.
        ann.peer("bob").pin()
        // A pinned peer is put first in the host's active list.
        await("bob pinned") { "pinned:bob" in annEvents.seen && "pinned:bob" in bobEvents.seen && ann.participants.active.firstOrNull()?.name == "bob" }
        assertTrue(ann.peer("bob").isPinned)
        assertEquals("bob", bob.participants.pinned?.name)

        ann.peer("bob").unpin()
        // Unpinning clears pinned on both clients, and both hear unpinned:bob.
        await("bob unpinned") { ann.participants.pinned == null && "unpinned:bob" in annEvents.seen && "unpinned:bob" in bobEvents.seen }
        assertNull(bob.participants.pinned)
    }

    @Test fun pinAndUnpinOnTheRoomNodePath() = pinAndUnpin(useHive = false)
    @Test fun pinAndUnpinOnTheSocketServicePath() = pinAndUnpin(useHive = true)

    // Host controls

    private fun hostControls(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "host")
        val annEvents = ann.listen()
        val bob = joinCameraOff(meetingId, "bob")
        val bobEvents = bob.listen()
        // Waits until bob's mic is on in ann's view, so the mute below is a change.
        await("bob's mic and camera") { ann.participants.joined.isNotEmpty() && ann.peer("bob").audioEnabled }
        bob.localUser.enableVideo()
        await("bob's camera") { ann.peer("bob").videoEnabled }

        // A host call on the remote entry switches off bob's own local mic, not just ann's view of
        // it.
        ann.peer("bob").disableAudio()
        await("bob muted by ann") { !bob.localUser.audioEnabled && !ann.peer("bob").audioEnabled }
        ann.peer("bob").disableVideo()
        await("bob's camera off by ann") { !bob.localUser.videoEnabled && !ann.peer("bob").videoEnabled }
        // bob hears that he was removed, ann hears him leave, and the server keeps only ann.
        ann.peer("bob").kick()
        await("bob kicked") { "removed" in bobEvents.seen && "leave:bob" in annEvents.seen && ann.participants.joined.isEmpty() }
        assertEquals(listOf("ann"), server.joined(meetingId))
    }

    @Test fun hostMutesAndKicksOnTheRoomNodePath() = hostControls(useHive = false)
    @Test fun hostMutesAndKicksOnTheSocketServicePath() = hostControls(useHive = true)

    /** DyteJoinedMeetingParticipant checks the host permissions before any request is sent. */
    @Test
    fun hostControlsAreRefusedWithoutTheHostPermission() {
        // Room-node path only. The refusal happens in the client, before anything reaches a path.
        val meetingId = Meetings.newMeetingId(useHive = false)
        val ann = Meetings.joined(meetingId, "ann")
        val bob = Meetings.joined(meetingId, "bob")
        // Waits until ann's entry exists in bob's list and shows her mic on, so the checks below
        // start from a known state.
        await("ann's mic") { bob.participants.joined.isNotEmpty() && bob.peer("ann").audioEnabled }
        with(bob.peer("ann")) {
            disableAudio()
            disableVideo()
            pin()
            kick()
        }
        // Nothing should happen, so the test only lets time pass before checking that ann's mic,
        // camera and pin state are unchanged and that both peers are still joined.
        settle()
        assertTrue(ann.localUser.audioEnabled)
        assertTrue(ann.localUser.videoEnabled)
        assertNull(ann.participants.pinned)
        assertEquals(setOf("ann", "bob"), server.joined(meetingId).toSet())
    }

    // Per-participant update listeners

    private fun updateListeners(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "host")
        val bob = joinCameraOff(meetingId, "bob")
        await("bob's mic") { ann.participants.joined.isNotEmpty() && ann.peer("bob").audioEnabled }
        // Added to ann's entry for bob only after bob's mic is known to be on, so the first event
        // recorded is the mute.
        val updates = Updates()
        ann.peer("bob").addParticipantUpdateListener(updates)
        bob.localUser.disableAudio()
        await("bob's audio update") { "audio:false" in updates.seen }
        bob.localUser.enableVideo()
        await("bob's video update") { "video:true" in updates.seen }
        // Pin updates reach the listener on the pinned participant's entry too, not just the
        // participant events listener.
        ann.peer("bob").pin()
        await("bob's pin") { "pinned" in updates.seen }

        // Removed before the unpin. The test awaits the unpin itself, then checks that the removed
        // listener got nothing.
        ann.peer("bob").removeParticipantUpdateListener(updates)
        ann.peer("bob").unpin()
        await("unpinned") { ann.participants.pinned == null }
        assertFalse("unpinned" in updates.seen)
    }

    @Test fun participantUpdateListenersOnTheRoomNodePath() = updateListeners(useHive = false)
    @Test fun participantUpdateListenersOnTheSocketServicePath() = updateListeners(useHive = true)

    // Video views

    private fun videoViews(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann")
        val bob = joinCameraOff(meetingId, "bob")
        bob.localUser.enableVideo()
        // Waits for a video track on ann's entry for bob, since the view is only checked once
        // bob's camera has one.
        await("bob's camera") { ann.participants.joined.isNotEmpty() && ann.peer("bob").videoTrack != null }
        // The video view is kept on the participant, so asking again returns the same instance.
        val view = ann.peer("bob").videoView!!
        assertSame(view, ann.peer("bob").videoView)
        view.renderVideo()
        // With bob's camera on, rendering shows the renderer.
        assertEquals(View.VISIBLE, view.videoRenderer!!.visibility)
        // The screen-share view is a separate instance from the camera view, and it is kept too.
        val screenShareView = ann.peer("bob").screenShareVideoView
        assertNotSame(view, screenShareView)
        assertSame(screenShareView, ann.peer("bob").screenShareVideoView)

        bob.localUser.disableVideo()
        await("bob's camera off") { !ann.peer("bob").videoEnabled }
        // The same view rendered again after bob's camera goes off hides its renderer.
        view.renderVideo()
        assertEquals(View.GONE, view.videoRenderer!!.visibility)
    }

    @Test fun videoViewsOnTheRoomNodePath() = videoViews(useHive = false)
    @Test fun videoViewsOnTheSocketServicePath() = videoViews(useHive = true)

    // Room broadcast messages

    private fun broadcastMessages(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann")
        val annEvents = ann.listen()
        val bob = Meetings.joined(meetingId, "bob")
        val bobEvents = bob.listen()
        // An Int, a String and a Boolean are sent, to see how each type survives the trip.
        bob.participants.broadcastMessage("wave", mapOf("text" to "hi", "count" to 2, "loud" to true))
        await("ann gets the message") { annEvents.messages.isNotEmpty() }
        // The Int 2 arrives as the Long 2L, while the String and the Boolean arrive unchanged.
        assertEquals("wave" to mapOf("text" to "hi", "count" to 2L, "loud" to true), annEvents.messages.single())
        // The sender does not hear its own broadcast, at least not by the time ann has heard it.
        assertTrue(bobEvents.messages.isEmpty())
    }

    @Test fun roomBroadcastMessagesOnTheRoomNodePath() = broadcastMessages(useHive = false)
    @Test fun roomBroadcastMessagesOnTheSocketServicePath() = broadcastMessages(useHive = true)

    // Waiting room

    /** A client whose preset waits, once it waits. */
    private fun waiting(meetingId: String, participantId: String): Joining =
        start(meetingId, participantId, "waiting").also {
            // Waits until both the client has heard WAITING and the server lists the participant
            // as waitlisted.
            await("$participantId waits") { WaitListStatus.WAITING in it.statuses && participantId in server.waitlisted(meetingId) }
            // The status is also kept on localUser, not only sent to the listener.
            assertEquals(WaitListStatus.WAITING, it.client.localUser.waitListStatus)
        }

    private fun selfWaitlist(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann")
        val annEvents = ann.listen()
        val dee = waiting(meetingId, "dee")
        val eve = waiting(meetingId, "eve")
        // A waiting client has had neither join callback yet.
        assertFalse(dee.joined || dee.failed)

        // Admitted from the server side. This finishes dee's pending joinRoom with success, and
        // ann hears her join.
        server.admit(meetingId, "dee")
        await("dee accepted and joined") { dee.joined && WaitListStatus.ACCEPTED in dee.statuses && "join:dee" in annEvents.seen }
        assertEquals(WaitListStatus.ACCEPTED, dee.client.localUser.waitListStatus)
        // Once admitted, dee gets the room's joined list like a client that joined straight away.
        assertEquals(listOf("ann"), dee.client.participants.joined.map { it.name })

        // Refusing makes eve's pending joinRoom fail, and she hears REJECTED.
        server.refuse(meetingId, "eve")
        await("eve rejected") { eve.failed && WaitListStatus.REJECTED in eve.statuses }
        assertEquals(WaitListStatus.REJECTED, eve.client.localUser.waitListStatus)
        assertFalse(eve.joined)
        // The server keeps ann and dee, and eve was never added.
        assertEquals(setOf("ann", "dee"), server.joined(meetingId).toSet())
    }

    @Test fun waitingParticipantIsAdmittedOrRefusedOnTheRoomNodePath() = selfWaitlist(useHive = false)
    @Test fun waitingParticipantIsAdmittedOrRefusedOnTheSocketServicePath() = selfWaitlist(useHive = true)

    /** Let in from the waiting room, a participant gets the end of the join: active plugins and, in a CHAT meeting, channels. */
    private fun admittedGetsTheEndOfTheJoin(useHive: Boolean) {
        // The CHAT view type is what gives the meeting chat channels at all.
        val meetingId = Meetings.newMeetingId(useHive, viewType = "CHAT")
        val ann = Meetings.joined(meetingId, "ann")
        // Activated before dee waits, so dee can only learn of it through the end of her join once
        // she is admitted.
        ann.plugins.getAll().first { it.id == "notes" }.activate()
        var channel: ChatChannel? = null
        // Created with dee as a member while she is not yet in the room. The callback keeps the
        // created channel for the check below.
        ann.chat.createChannel("team", listOf("dee"), null, ChatChannel.ChannelVisibility.PUBLIC, false) { created, _ -> channel = created }
        await("notes active and the channel made") { ann.plugins.getActive().isNotEmpty() && channel != null }
        val dee = waiting(meetingId, "dee")
        server.admit(meetingId, "dee")
        await("dee joined") { dee.joined }
        // dee sees exactly the one channel ann made, and notes as the only active plugin.
        assertEquals(listOf(channel!!.id), dee.client.chat.getChannels().map { it.id })
        assertEquals(listOf("notes"), dee.client.plugins.getActive().map { it.id })
    }

    @Test fun admittedParticipantGetsTheEndOfTheJoinOnTheRoomNodePath() = admittedGetsTheEndOfTheJoin(useHive = false)
    @Test fun admittedParticipantGetsTheEndOfTheJoinOnTheSocketServicePath() = admittedGetsTheEndOfTheJoin(useHive = true)

    /** Records what a host hears of the waiting room. */
    private class WaitlistEvents : DyteWaitlistEventsListener {
        // Keeps the participant objects, because accept and reject are called on them.
        val joined = mutableListOf<DyteWaitlistedParticipant>()
        val seen = mutableListOf<String>()

        override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) { joined += participant; seen += "joined:${participant.name}" }
        override fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) { seen += "accepted:${participant.name}" }
        override fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) { seen += "rejected:${participant.name}" }
        override fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) { seen += "closed:${participant.name}" }
    }

    private fun hostWaitlist(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val ann = Meetings.joined(meetingId, "ann", preset = "host")
        val waitlist = WaitlistEvents().also { ann.addWaitlistEventsListener(it) }
        val dee = waiting(meetingId, "dee")
        val eve = waiting(meetingId, "eve")
        await("ann sees both waiting") { waitlist.joined.map { it.name }.toSet() == setOf("dee", "eve") }

        // Accepted from the host's client instead of the server: dee's join completes, and ann
        // hears accepted:dee.
        waitlist.joined.first { it.name == "dee" }.acceptWaitListRequest()
        await("dee let in") { dee.joined && "accepted:dee" in waitlist.seen && ann.participants.joined.any { it.name == "dee" } }
        waitlist.joined.first { it.name == "eve" }.rejectWaitListRequest()
        // Rejection by the host fails eve's join, just as a refusal by the server does.
        await("eve turned away") { eve.failed && WaitListStatus.REJECTED in eve.statuses && "rejected:eve" in waitlist.seen }
        // After one accept and one reject, the server's waitlist for the meeting is empty.
        assertTrue(server.waitlisted(meetingId).isEmpty())
    }

    @Test fun hostAcceptsAndRejectsWaitingPeersOnTheRoomNodePath() = hostWaitlist(useHive = false)
    @Test fun hostAcceptsAndRejectsWaitingPeersOnTheSocketServicePath() = hostWaitlist(useHive = true)
}
