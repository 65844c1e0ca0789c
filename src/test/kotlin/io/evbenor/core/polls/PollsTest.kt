/*
 * Runs poll flows between clients in one room, each against both the room node and the socket
 * service via useHive. The flows are creation, voting, loading existing polls on join, listener
 * events, and refusals. Each check polls the clients' poll lists with await until the room's
 * broadcasts arrive, then compares options, counts, voter names and flags. Refusals are read from
 * captured log lines, so the log must be restored in finally.
 */
package io.evbenor.core.polls

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.await
import io.evbenor.core.captureLog
import io.evbenor.core.restoreLog
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.listeners.DytePollEventsListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PollsTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /**
     * Returns null until the poll reaches this client, so awaits can use it as a readiness check
     * before the non-null assertion.
     */
    private fun DyteMobileClient.poll(question: String) = polls.polls.firstOrNull { it.question == question }

    /**
     * One count per option, in option order, e.g. [0, 1] when the only vote is for the second
     * option.
     */
    private fun DytePollMessage.counts() = options.map { it.count }

    /**
     * One list of voter names per option, in the order the votes arrived.
     */
    private fun DytePollMessage.voters() = options.map { option -> option.votes.map { it.name } }

    /** Two clients in one room; each sees the poll one of them creates, with what it was given. */
    private fun create(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        // Only Alice creates, yet both clients must show the same options and flags.
        alice.polls.create("Lunch?", listOf("Pizza", "Sushi"), anonymous = true, hideVotes = true)
        for (client in listOf(alice, bob)) {
            await("the poll on both clients") { client.poll("Lunch?") != null }
            val poll = client.poll("Lunch?")!!
            assertEquals(listOf("Pizza", "Sushi"), poll.options.map { it.text })
            // createdBy is compared with the display name alice, not a user id.
            assertEquals(listOf(true, true, "alice"), listOf(poll.anonymous, poll.hideVotes, poll.createdBy))
        }
    }

    @Test fun createOnTheRoomNode() = create(useHive = false)

    @Test fun createOnTheSocketService() = create(useHive = true)

    /** Votes update the counts and voters both clients see. */
    private fun vote(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        alice.polls.create("Tea?", listOf("Yes", "No"), anonymous = false, hideVotes = false)
        await("the poll") { bob.poll("Tea?") != null }
        // Bob votes for the second option, No, using the poll object from his own list.
        bob.polls.vote(bob.poll("Tea?")!!, bob.poll("Tea?")!!.options[1])
        await("bob's vote") { alice.poll("Tea?")!!.counts() == listOf(0, 1) }
        alice.polls.vote(alice.poll("Tea?")!!, alice.poll("Tea?")!!.options[1])
        for (client in listOf(alice, bob)) {
            // Both votes are for No, so counts must read [0, 2] on each client.
            await("both votes") { client.poll("Tea?")!!.counts() == listOf(0, 2) }
            // Voters are listed bob then alice, the order the votes were cast.
            assertEquals(listOf(emptyList(), listOf("bob", "alice")), client.poll("Tea?")!!.voters())
        }
    }

    @Test fun voteOnTheRoomNode() = vote(useHive = false)

    @Test fun voteOnTheSocketService() = vote(useHive = true)

    /** A client that joins after a poll was created and voted on loads it from the room. */
    private fun listAfterJoin(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        alice.polls.create("Walk?", listOf("Now", "Later"), anonymous = false, hideVotes = true)
        // Alice votes only after her own copy of the poll exists, since vote needs the poll and
        // option objects.
        await("the poll") { alice.poll("Walk?") != null }
        alice.polls.vote(alice.poll("Walk?")!!, alice.poll("Walk?")!!.options[0])
        await("the vote") { alice.poll("Walk?")!!.counts() == listOf(1, 0) }
        val carol = Meetings.joined(meetingId, "carol")
        // Carol joins after the vote, so her single poll must come from the room's stored polls
        // rather than a live broadcast.
        await("the loaded poll") { carol.polls.polls.size == 1 }
        val poll = carol.poll("Walk?")!!
        // The poll is not anonymous, so Alice's name survives the load under the first option.
        assertEquals(listOf(listOf("alice"), emptyList()), poll.voters())
        assertEquals(listOf(false, true, listOf(1, 0)), listOf(poll.anonymous, poll.hideVotes, poll.counts()))
    }

    @Test fun listAfterJoinOnTheRoomNode() = listAfterJoin(useHive = false)

    @Test fun listAfterJoinOnTheSocketService() = listAfterJoin(useHive = true)

    /** The poll listener hears a new poll once, and each change with the whole list. */
    private fun events(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        val newPolls = ArrayList<String>()
        val updates = ArrayList<List<List<Int>>>()
        bob.addPollEventsListener(object : DytePollEventsListener {
            override fun onNewPoll(poll: DytePollMessage) { newPolls.add(poll.question) }
            override fun onPollUpdates(pollMessages: List<DytePollMessage>) { updates.add(pollMessages.map { it.counts() }) }
        })
        alice.polls.create("Tea?", listOf("Yes", "No"), anonymous = false, hideVotes = false)
        // The first update comes with the creation itself, before any vote.
        await("the new poll at bob and alice") { updates.size == 1 && alice.poll("Tea?") != null }
        alice.polls.vote(alice.poll("Tea?")!!, alice.poll("Tea?")!!.options[0])
        await("the vote") { updates.size == 2 }
        // onNewPoll fires once, for creation only; the vote does not count as a new poll.
        assertEquals(listOf("Tea?"), newPolls)
        // Each update carries the counts of every poll in the list: [0, 0] after creation, then
        // [1, 0] after Alice's vote for Yes.
        assertEquals(listOf(listOf(listOf(0, 0)), listOf(listOf(1, 0))), updates)
    }

    @Test fun eventsOnTheRoomNode() = events(useHive = false)

    @Test fun eventsOnTheSocketService() = events(useHive = true)

    /**
     * A preset that may not create or vote gets the controller's error and nothing reaches the
     * room; a blank question, a blank option or a single option is refused before sending, so only
     * the valid poll sent after them arrives.
     */
    @Test
    fun refusals() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        val alice = Meetings.joined(meetingId, "alice")
        val rex = Meetings.joined(meetingId, "rex", preset = "restricted")
        val log = captureLog()
        try {
            rex.polls.create("Mine?", listOf("A", "B"), anonymous = false, hideVotes = false)
            // The restricted preset is refused before sending, so Rex's poll never reaches Alice.
            await("the create refusal") { "error PollsController::createPoll::Not permitted" in log.toString() }
            // A question of one space counts as blank, as does the option of one space on the next
            // line; one option alone is too few.
            alice.polls.create(" ", listOf("A", "B"), anonymous = false, hideVotes = false)
            alice.polls.create("Blank?", listOf("A", " "), anonymous = false, hideVotes = false)
            alice.polls.create("One?", listOf("A"), anonymous = false, hideVotes = false)
            alice.polls.create("Fine?", listOf("A", "B"), anonymous = false, hideVotes = false)
            // Only the valid poll can appear, so waiting for it at Rex also shows it crossed the
            // room.
            await("the valid poll") { rex.poll("Fine?") != null }
            rex.polls.vote(rex.poll("Fine?")!!, rex.poll("Fine?")!!.options[0])
            await("the vote refusal") { "error PollsController::vote::not permitted" in log.toString() }
            // Each refused create leaves its own error line, checked by its message.
            for (error in listOf("Question is blank", "One or more options provided are blank", "Number of options are less than 2")) {
                assertTrue(error, "error PollsController::createPoll::$error" in log.toString())
            }
            assertEquals(listOf("Fine?"), alice.polls.polls.map { it.question })
            assertEquals(listOf("Fine?"), rex.polls.polls.map { it.question })
            // Rex's refused vote left both counts at zero.
            assertEquals(listOf(0, 0), alice.poll("Fine?")!!.counts())
        } finally {
            restoreLog()
        }
    }
}
