package io.evbenor.core.waitingroom

import io.evbenor.core.feat.DyteWaitlistedParticipant

/**
 * The host's side of the waiting room: the peers waiting to be let in, and the answer to each.
 * The local user's own waiting status is kept on its DyteSelfParticipant and reported by
 * SelfController.
 */
internal interface IWaitlistController {
    val waitlistedParticipants: List<DyteWaitlistedParticipant>

    /**
     * An id missing from waitlistedParticipants still sends the decision, but no listener hears of
     * it.
     */
    suspend fun acceptWaitlistedRequest(id: String)

    suspend fun rejectWaitlistedRequest(id: String)
}
