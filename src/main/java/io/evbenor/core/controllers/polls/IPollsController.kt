package io.evbenor.core.controllers.polls

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption

/**
 * Polls of the meeting, over the room node or the socket service.
 */
interface IPollsController {
    val polls: List<DytePollMessage>

    /**
     * Subscribes to the poll events; called once the controller is built.
     */
    fun init()

    fun setupEvents()

    suspend fun createPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    )

    suspend fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption)

    /**
     * Fetches the polls the room already has.
     */
    suspend fun loadPolls()
}
