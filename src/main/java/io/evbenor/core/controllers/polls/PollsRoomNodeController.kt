/*
 * Implements polls over the room-node socket. Inbound poll events and fetched poll lists are
 * converted into DytePollMessage objects and fed into onNewPoll, while new polls and votes go out
 * as JSON socket messages. setupEvents registers two listeners, one for a single poll and one for
 * a batch, and both notify listeners for each poll. loadPolls requests all polls, merges them
 * without per-poll events, then emits one update if any polls exist. Inbound polls are handled
 * only after init has registered the listeners.
 */
package io.evbenor.core.controllers.polls

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class PollsRoomNodeController(
    permissions: PollPermissions,
    private val socket: IRoomNodeSocketService
) : BasePollsController(permissions) {

    override fun init() {
        setupEvents()
    }

    override fun setupEvents() {
        DyteLogger.info("DytePolls::using room-node polls::")
        socket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ON_POLL,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DytePolls::new poll::")
                    val data = event.payload as WebSocketPollModel
                    onNewPoll(parsePoll(data.poll), true)
                }
            }
        )
        socket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ON_POLLS,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    DyteLogger.info("DytePolls::new polls::")
                    val polls = event.payload as WebSocketPollsModel
                    // The batch is a map whose values are the polls. Each poll is merged with emit
                    // true, so with view permission a batch of three polls fires three
                    // onPollUpdates callbacks.
                    polls.polls.forEach { onNewPoll(parsePoll(it.value), true) }
                }
            }
        )
    }

    /**
     * Unlike the inbound batch handler, this merges with emit false and then emits one
     * onPollUpdates carrying the whole list. Nothing is emitted while the list is empty, for
     * example when view permission is missing.
     */
    override suspend fun loadPolls() {
        DyteLogger.info("DytePolls::loadPolls::")
        val fetchedPolls =
            socket.sendMessageParsed(OutboundMeetingEventType.GET_POLLS, null) as WebSocketPollsModel

        fetchedPolls.polls.forEach { onNewPoll(parsePoll(it.value), false) }

        if (polls.isNotEmpty()) {
            emitEvent { listener -> listener.onPollUpdates(polls) }

        }
    }

    override suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        DyteLogger.info("DytePolls::sendPoll::")
        // These keys and value types make up the NEW_POLL message body, and the options keep the
        // caller's order.
        val payload = HashMap<String, JsonElement>().apply {
            put("question", JsonPrimitive(question))
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
            put("anonymous", JsonPrimitive(anonymous))
            put("hideVotes", JsonPrimitive(hideVotes))
        }
        socket.sendMessage(OutboundMeetingEventType.NEW_POLL, JsonObject(payload))
    }

    override suspend fun sendVote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        DyteLogger.info("DytePolls::sendVote::")

        val payload = HashMap<String, JsonElement>().apply {
            // A vote is sent by position rather than text, for example 1 for the second option.
            // indexOf uses equality, so an option that is not in the list gives -1.
            put("index", JsonPrimitive(pollMessage.options.indexOf(pollOption)))
            put("pollId", JsonPrimitive(pollMessage.id))
        }

        socket.sendMessage(OutboundMeetingEventType.VOTE_POLL, JsonObject(payload))
    }

    /**
     * Each option takes its text and count from the model, plus a list of DytePollVote built from
     * each voter's id and name.
     */
    private fun parsePoll(webSocketPoll: WebSocketPoll): DytePollMessage {
        val options = ArrayList<DytePollOption>()

        webSocketPoll.options.forEach {
            val votes = ArrayList<DytePollVote>()
            val option = DytePollOption(it.text, votes, it.count)
            it.votes.forEach { vote -> votes.add(DytePollVote(vote.id, vote.name)) }
            options.add(option)
        }

        return DytePollMessage(
            webSocketPoll.id,
            webSocketPoll.question,
            webSocketPoll.anonymous,
            webSocketPoll.hideVotes,
            webSocketPoll.createdBy,
            options
        )
    }
}
