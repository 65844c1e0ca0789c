package io.evbenor.core.livestream

import io.evbenor.core.Meetings
import io.evbenor.core.await
import io.evbenor.core.controllers.DyteLivestreamData
import io.evbenor.core.controllers.LiveStreamState.NONE
import io.evbenor.core.controllers.LiveStreamState.STARTED
import io.evbenor.core.controllers.LiveStreamState.STOPPED
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LiveStreamTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /** What a live-stream listener hears (a repeat in a row counted once), and the viewer counts. */
    private class Heard : DyteLiveStreamEventsListener {
        val events = ArrayList<String>()
        val counts = ArrayList<Int>()
        // Only repeats in a row are dropped: "starting", "starting" records one, while "starting",
        // "started", "starting" records all three.
        private fun add(event: String) { if (events.lastOrNull() != event) events.add(event) }
        override fun onLiveStreamStarting() = add("starting")
        override fun onLiveStreamStarted() = add("started")
        override fun onLiveStreamEnding() = add("ending")
        override fun onLiveStreamEnded() = add("ended")
        override fun onLiveStreamErrored() = add("errored")
        override fun onLiveStreamStateUpdate(data: DyteLivestreamData) = add("${data.state} ${data.roomName}")
        override fun onViewerCountUpdated(count: Int) { counts.add(count) }
    }

    /**
     * A host starts and stops a live stream (over the socket service on either media path): the
     * room's clients get its state and URL, one joining meanwhile finds it running, and the
     * host's listener hears each step and the viewer count as participants join.
     */
    private fun startAndStop(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice", preset = "host")
        val heard = Heard().also { alice.addLiveStreamEventsListener(it) }
        assertEquals(NONE, alice.liveStream.state)
        val bob = Meetings.joined(meetingId, "bob")
        // The count includes the host, so two means alice and bob are both counted before the
        // stream starts.
        await("two viewers") { heard.counts.lastOrNull() == 2 }
        alice.liveStream.start()
        await("the stream") { alice.liveStream.state == STARTED && bob.liveStream.state == STARTED }
        // The URL is read only after the state is STARTED.
        val url = alice.liveStream.liveStreamUrl!!
        val carol = Meetings.joined(meetingId, "carol")
        // Carol joins while the stream runs and must find it STARTED with the same URL.
        await("three viewers") { heard.counts.lastOrNull() == 3 && carol.liveStream.state == STARTED }
        assertEquals(listOf(url, url), listOf(bob.liveStream.liveStreamUrl, carol.liveStream.liveStreamUrl))
        alice.liveStream.stop()
        // Waiting for "ended" ensures the whole sequence has been heard before it is compared.
        await("the stop") { alice.liveStream.state == STOPPED && bob.liveStream.state == STOPPED && heard.events.last() == "ended" }
        // Each state update also carries the room name. Repeats in a row were dropped by add, so
        // each step appears once.
        assertEquals(listOf("starting", "STARTED $meetingId", "started", "ending", "STOPPED $meetingId", "ended"), heard.events)
        // The room name equals the meeting id.
        assertEquals(meetingId, alice.liveStream.roomName)
    }

    @Test fun startAndStopOnTheRoomNode() = startAndStop(useHive = false)

    @Test fun startAndStopOnTheSocketService() = startAndStop(useHive = true)
}
