/*
 * Connects the shared polls logic in BasePollsController to a socket service, using message
 * adapters to decode and encode the payloads. After setupEvents subscribes one listener to the
 * create and update events, each incoming poll is decoded, converted by parsePoll and handed to
 * onNewPoll. loadPolls fetches the existing polls once by request and response, adds each one,
 * then emits a single batch update. sendPoll and sendVote only encode a request and send it, and
 * read no reply.
 */
package io.evbenor.core.controllers.polls

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest

internal class PollsSocketServiceController(
    permissions: PollPermissions,
    private val socket: ISockratesSocketService
) : BasePollsController(permissions) {

    /**
     * A single listener serves both subscriptions and branches on the event id, so any other id
     * with a non-null payload is ignored.
     */
    private val pollSocketListener = object : SocketServiceEventListener {

        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // A null payload is logged and dropped before any decoding is tried.
            if (payload == null) {
                DyteLogger.warn("PollsSocketServiceController::socketEvent ${event}::received payload is null")
                return
            }

            if (event == PollSocketEvent.CREATE_POLL.id) {
                DyteLogger.info("DytePolls::onEvent::create_poll")
                val updatePollResponse = UpdatePollResponse.ADAPTER.decode(payload)
                // Create and update events are handled the same way, with an UpdatePollResponse
                // passed to onNewPoll with true, and a response with no poll is skipped.
                updatePollResponse.poll?.let { onNewPoll(parsePoll(it), true) }
            } else if (event == PollSocketEvent.UPDATE_POLL.id) {
                DyteLogger.info("DytePolls::onEvent::update_poll")
                val updatePollResponse = UpdatePollResponse.ADAPTER.decode(payload)
                updatePollResponse.poll?.let { onNewPoll(parsePoll(it), true) }
            }
        }
    }

    /**
     * Incoming poll events reach onNewPoll only after this call.
     */
    override fun setupEvents() {
        DyteLogger.info("DytePolls::using socket-service polls::")
        socket.subscribe(PollSocketEvent.CREATE_POLL.id, pollSocketListener)
        socket.subscribe(PollSocketEvent.UPDATE_POLL.id, pollSocketListener)
    }

    override suspend fun loadPolls() {
        DyteLogger.info("DytePolls::loadPolls::")

        // Any exception from the request or from decoding is swallowed, so polls added before the
        // failure stay and no batch update is emitted.
        try {
            val bytes = socket.requestResponse(PollSocketEvent.GET_POLLS.id, null)
            if (bytes != null) {
                val pollsResponse = GetPollsResponse.ADAPTER.decode(bytes)
                pollsResponse.polls.forEach {
                    // Each loaded poll passes false here, unlike the true passed for live events,
                    // and one onPollUpdates call follows the loop.
                    onNewPoll(parsePoll(it), false)
                }
                // An empty reply, or one whose polls leave the list empty, emits nothing.
                if (polls.isNotEmpty()) {
                    emitEvent { it.onPollUpdates(polls) }
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    override suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        DyteLogger.info("DytePolls::sendPoll::")
        val newPollRequest = NewPollRequest(question, options, anonymous, hideVotes)
        socket.send(
            PollSocketEvent.CREATE_POLL.id,
            NewPollRequest.ADAPTER.encode(newPollRequest)
        )
    }

    /**
     * The vote carries the option's position from indexOf, which uses equality, so the first equal
     * option wins and an option not in the list gives -1.
     */
    override suspend fun sendVote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        DyteLogger.info("DytePolls::sendVote::")
        socket.send(
            PollSocketEvent.VOTE_POLL.id,
            VotePollRequest.ADAPTER.encode(
                VotePollRequest(
                    pollMessage.id,
                    pollMessage.options.indexOf(pollOption)
                )
            )
        )
    }

    /**
     * A null option count becomes 0, and each wire vote becomes a DytePollVote with only the user
     * id and name.
     */
    private fun parsePoll(poll: Poll) = DytePollMessage(
        id = poll.poll_id,
        question = poll.question,
        anonymous = poll.anonymous,
        hideVotes = poll.hide_votes,
        createdBy = poll.created_by,
        options = poll.options.map { option ->
            val votes = mutableListOf<DytePollVote>()

            DytePollOption(
                text = option.text,
                votes = votes,
                count = option.count?.toInt() ?: 0
            ).apply {
                option.votes.forEach {
                    votes.add(
                        DytePollVote(
                            userId = it.user_id,
                            name = it.name,
                        )
                    )
                }
            }
        }
    )
}
