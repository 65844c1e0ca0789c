package io.evbenor.core.stage

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.await
import io.evbenor.core.captureLog
import io.evbenor.core.restoreLog
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.controllers.StageStatus.ACCEPTED_TO_JOIN_STAGE
import io.evbenor.core.controllers.StageStatus.OFF_STAGE
import io.evbenor.core.controllers.StageStatus.ON_STAGE
import io.evbenor.core.controllers.StageStatus.REJECTED_TO_JOIN_STAGE
import io.evbenor.core.controllers.StageStatus.REQUESTED_TO_JOIN_STAGE
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * Each flow runs on the room node (useHive false) and on the socket service (useHive true). The
 * events and statuses they tell differ, and the tests pin those differences.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StageTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /** Records a client's stage events by name (with the participant or status), in order. */
    private class StageEvents(client: DyteMobileClient) : DyteStageEventListener {
        val events = mutableListOf<String>()
        // The listener registers on construction. Events from before a StageEvents is made are
        // never seen, which is why some are made after an action.
        init { client.addStageEventsListener(this) }
        override fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) { events += "added:${participant.name}" }
        override fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) { events += "withdrawn:${participant.name}" }
        override fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) { events += "rejected:${participant.name}" }
        override fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) { events += "accepted:${participant.name}" }
        override fun onPresentRequestReceived() { events += "received" }
        override fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) { events += "requests:${accessRequests.map { it.name }}" }
        override fun onNewStageAccessRequest(participant: DyteJoinedMeetingParticipant) { events += "new:${participant.name}" }
        override fun onStageAccessRequestAccepted() { events += "granted" }
        override fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) { events += "started:${participant.name}" }
        override fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) { events += "stopped:${participant.name}" }
        override fun onStageStatusUpdated(stageStatus: StageStatus) { events += "status:$stageStatus" }
        override fun onAddedToStage() { events += "onStage" }
        override fun onRemovedFromStage() { events += "offStage" }

        /** The local user's stage statuses as told, repeats in a row dropped. */
        fun statuses() = events.filter { it.startsWith("status:") }
            .fold(listOf<String>()) { seen, status -> if (seen.lastOrNull() == status) seen else seen + status }
    }

    private fun DyteMobileClient.requests() = stage.accessRequests.map { it.name }

    /**
     * Throws NoSuchElementException if no joined participant has that name.
     */
    private fun DyteMobileClient.peer(name: String) = participants.joined.first { it.name == name }

    private fun DyteMobileClient.sees(vararg names: String) =
        await("${names.toList()} in the room") { names.all { name -> participants.joined.any { it.name == name } } }

    /** A webinar with the host hana and [viewers] joined, hana seeing them all. */
    private fun webinar(useHive: Boolean, vararg viewers: String): List<DyteMobileClient> {
        val meetingId = Meetings.newMeetingId(useHive, "WEBINAR")
        val host = Meetings.joined(meetingId, "hana", "host")
        val clients = viewers.map { Meetings.joined(meetingId, it, "viewer") }
        // Waiting here lets later host.peer calls find every viewer.
        host.sees(*viewers)
        return listOf(host) + clients
    }

    /** [viewer] asks for the stage and [host] grants it. */
    private fun granted(host: DyteMobileClient, viewer: DyteMobileClient) {
        val name = viewer.localUser.name
        viewer.stage.requestAccess()
        await("$name's request") { host.requests() == listOf(name) }
        host.stage.grantAccess(host.peer(name).id)
        await("$name's grant") { viewer.stage.stageStatus == ACCEPTED_TO_JOIN_STAGE }
    }

    /**
     * [viewer], granted, joins the stage until [host] sees it there; returns the viewer's stage
     * events from the join on. On the socket service joining the stage joins the media again, whose
     * room join tells the status once more: that is awaited too, so nothing of the join comes later.
     */
    private fun onStage(host: DyteMobileClient, viewer: DyteMobileClient, useHive: Boolean): StageEvents {
        val name = viewer.localUser.name
        granted(host, viewer)
        // Made after the grant, so the returned events start at the join.
        val events = StageEvents(viewer)
        viewer.stage.join()
        await("$name on stage") {
            // On the socket service ON_STAGE is told twice; the second comes from the media join.
            host.peer(name).stageStatus == ON_STAGE && (!useHive || events.events.count { it == "status:ON_STAGE" } == 2)
        }
        return events
    }

    /** The host hears of a request and of its withdrawal; the viewer's own status follows. */
    private fun requestAndCancel(useHive: Boolean) {
        val (host, vic) = webinar(useHive, "vic")
        val hostEvents = StageEvents(host)
        val vicEvents = StageEvents(vic)
        vic.stage.requestAccess()
        await("vic's request") { host.requests() == listOf("vic") }
        assertEquals(REQUESTED_TO_JOIN_STAGE, vic.stage.stageStatus)
        assertEquals(REQUESTED_TO_JOIN_STAGE, host.peer("vic").stageStatus)
        vic.stage.cancelRequestAccess()
        // Vic's two events are REQUESTED_TO_JOIN_STAGE and then OFF_STAGE.
        await("the withdrawal") { host.requests().isEmpty() && "requests:[]" in hostEvents.events && vicEvents.events.size == 2 }
        assertEquals(listOf(OFF_STAGE, OFF_STAGE), listOf(vic.stage.stageStatus, host.peer("vic").stageStatus))
        assertEquals(listOf("status:REQUESTED_TO_JOIN_STAGE", "status:OFF_STAGE"), vicEvents.events)
        // The socket service tells "new" and no withdrawal. The room node tells "added" and
        // "withdrawn".
        val expected = if (useHive) listOf("new:vic", "requests:[vic]", "requests:[]")
        else listOf("added:vic", "requests:[vic]", "withdrawn:vic", "requests:[]")
        assertEquals(expected, hostEvents.events)
    }

    @Test fun requestAndCancelOnTheRoomNode() = requestAndCancel(false)

    @Test fun requestAndCancelOnTheSocketService() = requestAndCancel(true)

    /** A host grants one request, then all that are left. */
    private fun grant(useHive: Boolean) {
        // val is a keyword, hence val_.
        val (host, vic, val_) = webinar(useHive, "vic", "val")
        val vicEvents = StageEvents(vic)
        vic.stage.requestAccess()
        val_.stage.requestAccess()
        // Requests may arrive in either order, so the names are sorted.
        await("both requests") { host.requests().sorted() == listOf("val", "vic") }
        host.stage.grantAccess(host.peer("vic").id)
        await("vic's grant") { vic.stage.stageStatus == ACCEPTED_TO_JOIN_STAGE && host.requests() == listOf("val") }
        assertEquals(REQUESTED_TO_JOIN_STAGE, val_.stage.stageStatus)
        host.stage.grantAccessAll()
        await("val's grant") { val_.stage.stageStatus == ACCEPTED_TO_JOIN_STAGE && host.requests().isEmpty() }
        assertEquals(ACCEPTED_TO_JOIN_STAGE, host.peer("val").stageStatus)
        // The grant is told as "granted" on the socket service and "received" on the room node.
        // Both paths tell the same statuses.
        await("vic's events") { (if (useHive) "granted" else "received") in vicEvents.events }
        assertEquals(listOf("status:REQUESTED_TO_JOIN_STAGE", "status:ACCEPTED_TO_JOIN_STAGE"), vicEvents.statuses())
    }

    @Test fun grantOnTheRoomNode() = grant(false)

    @Test fun grantOnTheSocketService() = grant(true)

    /** A host denies one request, then all that are left; a denied viewer is not "removed from stage". */
    private fun deny(useHive: Boolean) {
        val (host, vic, val_) = webinar(useHive, "vic", "val")
        val vicEvents = StageEvents(vic)
        vic.stage.requestAccess()
        val_.stage.requestAccess()
        await("both requests") { host.requests().sorted() == listOf("val", "vic") }
        host.stage.denyAccess(host.peer("vic").id)
        // A denied viewer ends OFF_STAGE on the socket service but REJECTED_TO_JOIN_STAGE on the
        // room node.
        val denied = if (useHive) OFF_STAGE else REJECTED_TO_JOIN_STAGE
        await("vic's denial") { vic.stage.stageStatus == denied && host.requests() == listOf("val") }
        assertEquals(REQUESTED_TO_JOIN_STAGE, val_.stage.stageStatus)
        host.stage.denyAccessAll()
        await("val's denial") { val_.stage.stageStatus == denied && host.requests().isEmpty() }
        // The host sees OFF_STAGE on both paths, whatever vic sees of itself.
        assertEquals(listOf(OFF_STAGE, OFF_STAGE), listOf(host.peer("vic").stageStatus, host.peer("val").stageStatus))
        // val's denial, the later one, has reached vic too: vic's own events are complete.
        await("val off stage for vic") { vic.peer("val").stageStatus == OFF_STAGE }
        assertEquals(listOf("status:REQUESTED_TO_JOIN_STAGE", "status:$denied"), vicEvents.statuses())
        assertFalse("offStage" in vicEvents.events)
    }

    @Test fun denyOnTheRoomNode() = deny(false)

    @Test fun denyOnTheSocketService() = deny(true)

    /**
     * A granted viewer joins the stage and leaves it; the host sees it present and stop. On the room
     * node the viewer is told at once it was added, and is on stage when the room node says so.
     */
    private fun joinAndLeave(useHive: Boolean) {
        val (host, vic) = webinar(useHive, "vic")
        val hostEvents = StageEvents(host)
        val vicEvents = onStage(host, vic, useHive)
        await("vic on stage for itself") { vic.stage.stageStatus == ON_STAGE && "started:vic" in hostEvents.events }
        // A participant on stage is not listed among the viewers; after leaving it is again.
        assertFalse(host.stage.viewers.any { it.name == "vic" })
        vic.stage.leave()
        await("vic off stage") {
            "status:OFF_STAGE" in vicEvents.events && (useHive || "offStage" in vicEvents.events) && "stopped:vic" in hostEvents.events
        }
        assertEquals(listOf(OFF_STAGE, OFF_STAGE), listOf(vic.stage.stageStatus, host.peer("vic").stageStatus))
        assertTrue(host.stage.viewers.any { it.name == "vic" })
        assertEquals(listOf("status:ON_STAGE", "status:OFF_STAGE"), vicEvents.statuses().takeLast(2))
        // Only the room node tells onStage, and there offStage is the last event.
        assertEquals(listOf(!useHive, !useHive), listOf("onStage" in vicEvents.events, vicEvents.events.last() == "offStage"))
    }

    @Test fun joinAndLeaveOnTheRoomNode() = joinAndLeave(false)

    @Test fun joinAndLeaveOnTheSocketService() = joinAndLeave(true)

    /** A host removes a viewer from the stage; the viewer is told it was removed. */
    private fun kick(useHive: Boolean) {
        val (host, vic) = webinar(useHive, "vic")
        val vicEvents = onStage(host, vic, useHive)
        // Made after vic is on stage, so it records only what the kick causes.
        val hostEvents = StageEvents(host)
        host.stage.kick(host.peer("vic").id)
        await("vic off stage") { "offStage" in vicEvents.events && "stopped:vic" in hostEvents.events }
        assertEquals(listOf(OFF_STAGE, OFF_STAGE), listOf(vic.stage.stageStatus, host.peer("vic").stageStatus))
        // On both paths a kick ends with the OFF_STAGE status and then offStage.
        assertEquals(listOf("status:OFF_STAGE", "offStage"), vicEvents.events.takeLast(2))
    }

    @Test fun kickOnTheRoomNode() = kick(false)

    @Test fun kickOnTheSocketService() = kick(true)

    /**
     * A host who joins later finds the pending requests, who is on stage (the room node's join
     * reply; on the socket service the room's stage state) and so the viewers.
     */
    private fun stateOnJoin(useHive: Boolean) {
        val (hana, vic, val_) = webinar(useHive, "vic", "val")
        onStage(hana, val_, useHive)
        vic.stage.requestAccess()
        await("vic's request") { hana.requests() == listOf("vic") }
        // Hugo joins with val already on stage and vic's request pending.
        val hugo = Meetings.joined(hana.meta.meetingId, "hugo", "host")
        hugo.sees("vic", "val")
        assertEquals(listOf("vic"), hugo.requests())
        assertEquals(listOf(REQUESTED_TO_JOIN_STAGE, ON_STAGE), listOf(hugo.peer("vic").stageStatus, hugo.peer("val").stageStatus))
        // Vic, still asking, counts as a viewer; val, on stage, does not.
        assertEquals(listOf(true, false), listOf("vic", "val").map { name -> hugo.stage.viewers.any { it.name == name } })
    }

    @Test fun stateOnJoinOnTheRoomNode() = stateOnJoin(false)

    @Test fun stateOnJoinOnTheSocketService() = stateOnJoin(true)

    /**
     * Room node: a viewer may not grant, deny or kick (the controller throws before sending) nor
     * join the stage before it is accepted.
     */
    @Test
    fun refusalsOnTheRoomNode() {
        val (hana, vic) = webinar(false, "vic")
        // On the room node the host is on stage from its join.
        await("hana on stage") { hana.stage.stageStatus == ON_STAGE }
        // Log output is captured from here; restoreLog in finally stops that even when an
        // assertion fails.
        val log = captureLog()
        try {
            vic.stage.join()
            vic.stage.kick(vic.peer("hana").id)
            vic.stage.grantAccess(vic.localUser.id)
            vic.stage.grantAccessAll()
            vic.stage.denyAccess(vic.localUser.id)
            vic.stage.denyAccessAll()
            // Six pieces mean five "unauthorized_" errors: one kick, two accepts and two rejects.
            // The refused join is logged as info.
            await("the refusals") { log.toString().split("error DyteStage::unauthorized_").size == 6 }
            for (error in listOf("info DyteStage::join::not allowed", "error DyteStage::unauthorized_kick")) {
                assertTrue(error, error in log.toString())
            }
            // Pieces minus one counts occurrences: grantAccess and grantAccessAll each log one.
            assertEquals(2, log.toString().split("unauthorized_acceptRequest").size - 1)
            assertEquals(2, log.toString().split("unauthorized_rejectRequest").size - 1)
            // None of them reached the room: hana is still on stage when vic's request, sent after them, arrives.
            vic.stage.requestAccess()
            await("vic's request") { hana.requests() == listOf("vic") }
            assertEquals(listOf(ON_STAGE, REQUESTED_TO_JOIN_STAGE), listOf(hana.stage.stageStatus, vic.stage.stageStatus))
        } finally {
            restoreLog()
        }
    }

    /**
     * Socket service: a participant whose preset has no stage may not ask for it; a viewer may not
     * join, leave, cancel or kick out of turn; a host may not deny a request nobody made nor kick
     * one off stage; a host whose access is ALLOWED is accepted at once and joins.
     */
    @Test
    fun refusalsOnTheSocketService() {
        val (hana, vic) = webinar(true, "vic")
        // Pat joins with the default preset, which has no stage.
        val pat = Meetings.joined(hana.meta.meetingId, "pat")
        hana.sees("pat")
        val log = captureLog()
        try {
            pat.stage.requestAccess()
            vic.stage.join()
            vic.stage.leave()
            vic.stage.cancelRequestAccess()
            vic.stage.kick(vic.peer("hana").id)
            // Vic never asked, and vic is not on stage, so both of the host's calls are refused.
            hana.stage.denyAccess(hana.peer("vic").id)
            hana.stage.kick(hana.peer("vic").id)
            val errors = listOf(
                "error DyteStage::requestAccess::stage is disabled",
                "warn DyteStage::join::self not allowed to join stage",
                "warn DyteStage::leave::self is currently OFF_STAGE",
                "warn DyteStage::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE",
                "warn DyteStage::kick::self not allowed to kick a participant",
                "error DyteStage::denyAccess::stage request for peerId ${hana.peer("vic").id} not found",
                "error DyteStage::kick::participant ${hana.peer("vic").id} is currently OFF_STAGE",
            )
            await("the refusals") { errors.all { it in log.toString() } }
            // The host's access is ALLOWED, so its request is accepted at once.
            hana.stage.requestAccess()
            await("hana accepted") { hana.stage.stageStatus == ACCEPTED_TO_JOIN_STAGE }
            // Joining the stage joins the media again: its end is awaited, so no join is left running.
            val mediaJoins = AtomicInteger()
            // Added only now, so it counts the media join that joining the stage starts, and
            // nothing before it.
            hana.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
                override fun onMeetingRoomJoinCompleted() { mediaJoins.incrementAndGet() }
            })
            hana.stage.join()
            await("hana on stage for vic") { vic.peer("hana").stageStatus == ON_STAGE && mediaJoins.get() == 1 }
            // pat may publish and its preset has no stage, so it is on stage from the start.
            assertEquals(listOf(ON_STAGE, OFF_STAGE), listOf(pat.stage.stageStatus, vic.stage.stageStatus))
            assertEquals(OFF_STAGE, hana.peer("vic").stageStatus)
        } finally {
            restoreLog()
        }
    }
}
