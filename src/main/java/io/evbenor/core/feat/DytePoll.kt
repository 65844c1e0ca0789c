/*
 * Exposes the polls held by a BasePollsController, converts them to and from plain maps, and
 * forwards vote and create requests to the controller. Requests are launched on a scope limited to
 * one thread at a time, and the methods return at once. Callers therefore get no result or error
 * back, and cannot tell when a vote or a new poll has taken effect.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DytePollEventsListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DytePoll(private val pollsController: BasePollsController) :
    PublicAPIEmitter<DytePollEventsListener>() {

    // Poll operations run one after another, on the shared pool rather than a thread of their own
    private val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    internal override val eventEmitter: BasePollsController = pollsController

    /**
     * Read from the controller on every access, so it is never cached here.
     */
    val polls: List<DytePollMessage>
        get() = pollsController.polls

    fun toMap(): List<Map<String, Any?>> {
        return polls.map { it.toMap() }
    }

    fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        serialScope.launch {
            pollsController.vote(pollMessage, pollOption)
        }
    }

    fun create(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        serialScope.launch {
            pollsController.createPoll(question, options, anonymous, hideVotes)
        }
    }

    companion object {
        /**
         * Reads the same six keys that DytePollMessage.toMap writes; a missing key or a value of
         * another type makes a cast throw.
         */
        fun fromMap(pollMessage: Map<String, Any>): DytePollMessage {
            val options: List<DytePollOption> =
                (pollMessage["options"] as List<Map<String, Any>>)
                    .map { option -> DytePollOption.fromMap(option) }

            return DytePollMessage(
                id = pollMessage["id"] as String,
                question = pollMessage["question"] as String,
                anonymous = pollMessage["anonymous"] as Boolean,
                hideVotes = pollMessage["hideVotes"] as Boolean,
                createdBy = pollMessage["createdBy"] as String,
                options = options
            )
        }
    }
}
