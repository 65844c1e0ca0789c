/*
 * Keeps the meeting's poll list and checks poll permissions before handing work to subclasses.
 * createPoll and vote check permissions and input, then call the abstract sendPoll and sendVote,
 * which a subclass implements for its transport. Incoming polls go through onNewPoll, which
 * appends unseen ids or replaces known ones in place and notifies listeners through the inherited
 * event emitter. init only calls setupEvents, where subclasses register their inbound handlers.
 */
package io.evbenor.core.controllers.polls

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.observability.DyteLogger

abstract class BasePollsController(
    private val permissions: PollPermissions
) : EventEmitter<DytePollEventsListener>(), IPollsController {
    protected val logger = DyteLogger
    override var polls = ArrayList<DytePollMessage>()

    override fun init() {
        setupEvents()
    }

    abstract suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    )

    /**
     * A rejected request is only logged and returns without sending, so the caller gets no error;
     * for example, options ["Yes", " "] fail the blank check.
     */
    override suspend fun createPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        if (!permissions.canCreate) {
            this.logger.error("PollsController::createPoll::Not permitted")
            return
        }

        if (question.isBlank()) {
            this.logger.error("PollsController::createPoll::Question is blank")
            return
        }

        if (options.size < 2) {
            this.logger.error("PollsController::createPoll::Number of options are less than 2")
            return
        }

        if (options.count { it.isBlank() } > 0) {
            this.logger.error("PollsController::createPoll::One or more options provided are blank")
            return
        }

        sendPoll(question, options, anonymous, hideVotes)
    }

    abstract suspend fun sendVote(pollMessage: DytePollMessage, pollOption: DytePollOption)

    /**
     * With emit false the list changes silently, so a bulk loader can emit a single update at the
     * end.
     */
    fun onNewPoll(poll: DytePollMessage, emit: Boolean) {
        if (!permissions.canView) {
            this.logger.warn("PollsController::onNewPoll::not permitted to view poll")
            return
        }

        val pollsLocal = polls.firstOrNull { it.id == poll.id }

        if (pollsLocal == null) {
            polls.add(poll)
            if (emit) {
                emitEvent { listener -> listener.onNewPoll(poll) }
                emitEvent { listener -> listener.onPollUpdates(polls) }
            }
        } else {
            // Polls are matched by id, and only the options are taken from the incoming poll. The
            // updated copy goes back at the same index, so list order is kept.
            val updatedPoll = pollsLocal.copy(options = poll.options)
            val idx = polls.indexOf(pollsLocal)
            polls.removeAt(idx)
            polls.add(idx, updatedPoll)
            if (emit)
                emitEvent { listener -> listener.onPollUpdates(polls) }
        }
    }

    suspend override fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        if(!permissions.canVote) {
            this.logger.error("PollsController::vote::not permitted")
            return
        }

        sendVote(pollMessage, pollOption)
    }
}
