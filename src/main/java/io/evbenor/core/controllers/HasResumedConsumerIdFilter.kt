/*
 * Predicate matching a joined participant whose id equals the id carried by a consumer-resumed
 * socket payload.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel

internal class HasResumedConsumerIdFilter(
    private val consumerResumedModel: WebSocketConsumerResumedModel
) : (DyteJoinedMeetingParticipant) -> Boolean {
    /**
     * The payload's id is read at each call rather than copied into a field when the filter is
     * built.
     */
    override fun invoke(it: DyteJoinedMeetingParticipant) = it.id == consumerResumedModel.id
}
