package io.evbenor.core.recording

import io.evbenor.core.Meetings
import io.evbenor.core.await
import io.evbenor.core.captureLog
import io.evbenor.core.restoreLog
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.DyteRecordingState.IDLE
import io.evbenor.core.controllers.DyteRecordingState.PAUSED
import io.evbenor.core.controllers.DyteRecordingState.RECORDING
import io.evbenor.core.controllers.DyteRecordingState.STARTING
import io.evbenor.core.controllers.DyteRecordingState.STOPPING
import io.evbenor.core.listeners.DyteRecordingEventsListener
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RecordingTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /** What a recording listener hears: the states (a repeat in a row counted once) and the calls. */
    private class Heard : DyteRecordingEventsListener {
        val states = ArrayList<DyteRecordingState>()
        val calls = ArrayList<String>()
        // A state repeated in a row is recorded once, so the expected list does not depend on how
        // often a state is re-sent.
        override fun onMeetingRecordingStateUpdated(state: DyteRecordingState) { if (states.lastOrNull() != state) states.add(state) }
        override fun onMeetingRecordingStarted() { calls.add("started") }
        override fun onMeetingRecordingEnded() { calls.add("ended") }
        override fun onMeetingRecordingStartError(e: Exception) { calls.add("startError") }
        override fun onMeetingRecordingStopError(e: Exception) { calls.add("stopError") }
        override fun onMeetingRecordingPauseError(e: Exception) { calls.add("pauseError") }
        override fun onMeetingRecordingResumeError(e: Exception) { calls.add("resumeError") }
    }

    /**
     * A host starts, pauses, resumes and stops a recording; its listener hears each state, and
     * another participant's state follows the room (the recorder peer on the room node, the
     * broadcasts on the socket service, which also tell of the pause and the resume).
     */
    private fun lifecycle(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice", preset = "host")
        val bob = Meetings.joined(meetingId, "bob")
        val heard = Heard().also { alice.addRecordingEventsListener(it) }
        alice.recording.start()
        await("the recording") { alice.recording.recordingState == RECORDING && bob.recording.recordingState == RECORDING }
        alice.recording.pause()
        // On the socket service the pause is also told as an ended call. On the room node the
        // pause adds no call.
        await("the pause") { alice.recording.recordingState == PAUSED && heard.calls.size == (if (useHive) 2 else 1) }
        alice.recording.resume()
        // The resume adds a started call only on the socket service.
        await("the resume") { alice.recording.recordingState == RECORDING && heard.calls.size == (if (useHive) 3 else 1) }
        alice.recording.stop()
        await("the stop") { alice.recording.recordingState == IDLE && bob.recording.recordingState == IDLE && heard.calls.last() == "ended" }
        // The pause passes through STOPPING to PAUSED, and the resume goes back through STARTING.
        assertEquals(listOf(STARTING, RECORDING, STOPPING, PAUSED, STARTING, RECORDING, STOPPING, IDLE), heard.states)
        val calls = if (useHive) listOf("started", "ended", "started", "ended") else listOf("started", "ended")
        assertEquals(calls, heard.calls)
    }

    @Test fun lifecycleOnTheRoomNode() = lifecycle(useHive = false)

    @Test fun lifecycleOnTheSocketService() = lifecycle(useHive = true)

    /** The v1 routes start and stop a recording; a participant joining meanwhile sees it running. */
    @Test
    fun startAndStopWithV1() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        val alice = Meetings.joined(meetingId, "alice", preset = "host", v1 = true)
        alice.recording.start()
        await("the recording") { alice.recording.recordingState == RECORDING }
        // Bob joins after the start, so he must find the running recording at join rather than
        // from a broadcast.
        val bob = Meetings.joined(meetingId, "bob", v1 = true)
        await("the recording bob finds") { bob.recording.recordingState == RECORDING }
        alice.recording.stop()
        await("the stop") { alice.recording.recordingState == IDLE && bob.recording.recordingState == IDLE }
    }

    /**
     * Without the record permission every action is refused before any state change or request;
     * with it, stop and pause with no recording are refused, and resume, which may start from
     * IDLE, finds no recording on the server and reports its error. A start while a recording
     * runs is refused by the server and told as a start error.
     */
    @Test
    fun refusals() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        val alice = Meetings.joined(meetingId, "alice", preset = "host")
        val bob = Meetings.joined(meetingId, "bob")
        val heardByAlice = Heard().also { alice.addRecordingEventsListener(it) }
        val heardByBob = Heard().also { bob.addRecordingEventsListener(it) }
        val log = captureLog()
        try {
            // All four actions are called in this order. Awaiting stop's log, the last one, means
            // the others have already been handled.
            listOf(bob.recording::start, bob.recording::pause, bob.recording::resume, bob.recording::stop).forEach { it() }
            // The refusal is logged at info level, not error.
            await("bob's refused stop") { "info DyteRecording::stop::not_permitted" in log.toString() }
            alice.recording.stop()
            alice.recording.pause()
            // Resume is allowed from IDLE, so unlike stop and pause it reaches the server, which
            // has no recording to resume.
            alice.recording.resume()
            await("alice's resume error") { heardByAlice.calls.isNotEmpty() }
            assertEquals(listOf(emptyList<Any>(), emptyList()), listOf(heardByBob.states, heardByBob.calls))
            // Alice hears only IDLE and a single resumeError. The refused stop and pause add
            // nothing.
            assertEquals(listOf(listOf(IDLE), listOf("resumeError")), listOf(heardByAlice.states, heardByAlice.calls))
            assertEquals(IDLE, bob.recording.recordingState)
            alice.recording.start()
            await("the recording") { alice.recording.recordingState == RECORDING }
            // This second start happens while a recording runs. The server refuses it, and it is
            // told as a start error.
            alice.recording.start()
            await("the second start's error") { heardByAlice.calls.last() == "startError" }
        } finally {
            restoreLog()
        }
    }
}
