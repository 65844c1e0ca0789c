package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * A poll as the room node sends it; options keep their order, which is the index a vote sends.
 */
@Serializable
data class WebSocketPoll(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<WebSocketPollOption> = emptyList(),
)

/**
 * One option of a poll with its vote count and voters.
 */
@Serializable
data class WebSocketPollOption(
    val text: String,
    val count: Int = 0,
    val votes: List<WebSocketPollVote> = emptyList(),
)

/**
 * A voter of a poll option.
 */
@Serializable
data class WebSocketPollVote(
    val id: String,
    val name: String,
)
