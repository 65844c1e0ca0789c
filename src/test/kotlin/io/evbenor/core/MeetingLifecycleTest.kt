/*
 * Runs whole client lifecycles against the test meeting server under Robolectric: init, join,
 * leave and release, checking the client's meta state, the server's joined list and the order of
 * room events. joinLeaveAndRelease runs one sequence in two pairings, v2 info with the
 * socket-service path and v1 info with the room-node path. The other tests cover refused inits and
 * a synced tab reaching a guest that uses the overloads without callbacks. Each step waits through
 * await, which keeps the main looper idling while it polls.
 */
package io.evbenor.core

import io.evbenor.core.Meetings.server
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import meetingserver.AuthTokens
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MeetingLifecycleTest {
    /**
     * Runs after every test, pass or fail, so clients of a failed test do not keep running into
     * the next one.
     */
    @After
    fun leaveClients() = Meetings.leaveAll()

    /** Records the meeting-room and connection events a client gets, in order. */
    private class RoomEvents : DyteMeetingRoomEventsListener {
        // Kept in arrival order, so tests can check the sequence as well as whether an event came
        // at all.
        val events = mutableListOf<String>()
        override fun onMeetingInitStarted() { events += "initStarted" }
        override fun onMeetingInitCompleted() { events += "initCompleted" }
        override fun onMeetingInitFailed(exception: Exception) { events += "initFailed" }
        override fun onMeetingRoomJoinStarted() { events += "joinStarted" }
        override fun onMeetingRoomJoinCompleted() { events += "joinCompleted" }
        override fun onMeetingRoomLeaveStarted() { events += "leaveStarted" }
        override fun onMeetingRoomLeaveCompleted() { events += "leaveCompleted" }
        override fun onConnectedToMeetingRoom() { events += "connected" }
        override fun onDisconnectedFromMeetingRoom() { events += "disconnected" }
        // Joins id and tab type into one string, so a test can look for one exact update such as
        // tab:plugin-1:PLUGIN.
        override fun onActiveTabUpdate(id: String, tabType: ActiveTabType) { events += "tab:$id:$tabType" }
    }

    /**
     * Both failure callbacks throw so that a failing lifecycle call ends the test. failed fits the
     * overloads whose failure callback takes no argument, and failedWithError fits those that hand
     * over a DyteError.
     */
    private val failed: () -> Unit = { throw AssertionError("a lifecycle call failed") }
    private val failedWithError: (DyteError) -> Unit = { throw AssertionError("a lifecycle call failed: $it") }

    /**
     * Inits, joins, leaves and releases one client through the callback overloads; once released,
     * the meeting leaves no thread behind (its own, its participants', polls' or live stream's).
     */
    private fun joinLeaveAndRelease(useHive: Boolean, v1: Boolean) {
        // A fresh id keeps this run's meeting apart on the shared server, and the title set next
        // is what meta.meetingTitle must report after the join.
        val meetingId = Meetings.newMeetingId(useHive)
        server.meeting(meetingId).title = "Weekly sync"
        val client = Meetings.newClient()
        val events = RoomEvents()
        client.addMeetingRoomEventsListener(events)
        var initDone = false
        // v1 info carries the meeting id as the room name, while v2 info passes it into the token.
        if (v1) {
            client.init(Meetings.infoV1(meetingId, "ann"), { initDone = true }, failed)
        } else {
            client.init(Meetings.infoV2(meetingId, "ann"), { initDone = true }, failedWithError)
        }
        await("init") { initDone }
        assertEquals(DyteMeetingState.Initialised, client.meta.meetingState)
        var joined = false
        client.joinRoom({ joined = true }, failed)
        // The success callback and the joinCompleted event may come apart, so meta is checked only
        // after both have come.
        await("join") { joined && "joinCompleted" in events.events }
        // Only this client joined, so the server must list exactly its participant id.
        assertEquals(listOf("ann"), server.joined(meetingId))
        assertEquals(meetingId, client.meta.meetingId)
        assertEquals("Weekly sync", client.meta.meetingTitle)
        assertEquals(DyteMeetingType.GROUP_CALL, client.meta.meetingType)
        assertEquals(DyteMeetingState.Joined, client.meta.meetingState)
        // Only presence is checked here, because the timestamp's format is not fixed by this test.
        assertTrue(client.meta.meetingStartedTimestamp.isNotEmpty())

        var left = false
        // The two leaveRoom overloads differ only in the type of their failure callback, hence the
        // branch.
        if (v1) client.leaveRoom({ left = true }, failed) else client.leaveRoom({ left = true }, failedWithError)
        // Waiting for the server's list to empty as well shows that the leave reached the server,
        // not only the local callback.
        await("leave") { left && server.joined(meetingId).isEmpty() }
        assertEquals(DyteMeetingState.Left, client.meta.meetingState)
        var released = false
        client.release({ released = true }, failedWithError)
        await("release") { released }
        // The controller field is read by reflection because its hash code is part of the name of
        // the meeting's scope thread.
        val controller = DyteMobileClient::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(client)
        // These are the names of the threads the meeting starts: the scope thread with the
        // controller's hash code appended, then the participant, poll and live-stream threads.
        val leftBehind = setOf("DyteScope${controller.hashCode()}", "DyteMeetingParticipant", "DytePoll", "DyteLiveStream")
        // Polls until no live thread has one of those names, so the check passes only once they
        // have all ended.
        await("the meeting's threads end") { Thread.getAllStackTraces().keys.none { it.isAlive && it.name in leftBehind } }
        // Only the Started and Completed events are compared, so connection and tab events may
        // interleave with them without breaking the order check.
        assertEquals(
            listOf("initStarted", "initCompleted", "joinStarted", "joinCompleted", "leaveStarted", "leaveCompleted"),
            events.events.filter { it.endsWith("Started") || it.endsWith("Completed") },
        )
        // connected only has to have come; its place among the other events is not fixed.
        assertTrue("connected" in events.events)
    }

    /**
     * Each of the two tests pairs one media path with one info version and its overload family.
     */
    @Test
    fun v2MeetingOnTheSocketServicePath() = joinLeaveAndRelease(useHive = true, v1 = false)

    @Test
    fun v1MeetingOnTheRoomNodePath() = joinLeaveAndRelease(useHive = false, v1 = true)

    @Test
    fun initWithATokenTheBackendRefusesFails() {
        val meetingId = Meetings.newMeetingId(useHive = true)
        val errors = mutableListOf<Int>()
        var v1Failed = false
        // A valid v2 token for a participant the server does not know.
        val unknown = DyteMeetingInfoV2(AuthTokens.v2(meetingId, "nobody"), baseUrl = server.baseDomain)
        Meetings.newClient().init(unknown, {}, { error: DyteError -> errors += error.code })
        // a v1 token (no meetingId) handed over as v2 meeting info
        val noMeetingId = DyteMeetingInfoV2(server.tokenV1("carl"), baseUrl = server.baseDomain)
        Meetings.newClient().init(noMeetingId, {}, { error: DyteError -> errors += error.code })
        // A v1 token for an unknown participant; its failure callback takes no argument, so it
        // only sets a flag.
        Meetings.newClient().init(DyteMeetingInfo(AuthTokens.v1("nobody"), meetingId, baseUrl = server.baseDomain), {}, { v1Failed = true })
        await("init failures") { errors.size == 2 && v1Failed }
        // Both v2 refusals must carry Invalid_Auth_Token; the order of the two codes does not
        // matter, since both are equal.
        assertEquals(listOf(MeetingErrorCodes.Invalid_Auth_Token.code, MeetingErrorCodes.Invalid_Auth_Token.code), errors)
    }

    @Test
    fun syncedTabReachesTheOtherPeerThroughThePlainOverloads() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        // The host joins with the host preset, and then the guest uses the overloads without
        // callbacks, so the waits watch the server's list and the recorded events instead.
        val host = Meetings.joined(meetingId, "hana", preset = "host")
        val guest = Meetings.newClient()
        val events = RoomEvents()
        guest.addMeetingRoomEventsListener(events)
        guest.init(Meetings.infoV2(meetingId, "gus"))
        guest.joinRoom()
        await("guest join") { server.joined(meetingId).size == 2 && "joinCompleted" in events.events }
        // The tab the host syncs must reach the guest as onActiveTabUpdate with the same id and
        // type.
        host.meta.syncTab("plugin-1", ActiveTabType.PLUGIN)
        await("tab update") { "tab:plugin-1:PLUGIN" in events.events }
        guest.leaveRoom()
        // After the guest leaves, only the host is still joined; leaveAll in @After ends the host.
        await("guest leave") { server.joined(meetingId) == listOf("hana") }
        guest.release()
    }
}
