package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePollMessage

/**
 * Poll callbacks default to no-ops.
 */
interface DytePollEventsListener : ExternalEventListener {
  /**
   * Update poll messages
   *
   * @param pollMessages list of [DytePollMessage]
   */
  fun onPollUpdates(pollMessages: List<DytePollMessage>) {}

  /**
   * Called for new poll message
   *
   * @param poll [DytePollMessage] instance
   */
  fun onNewPoll(poll: DytePollMessage) {}
}
