package io.evbenor.core.feat

import io.evbenor.core.waitingroom.IWaitlistController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A peer waiting in the waiting room. A host lets it in or turns it away; both calls return at
 * once and run later on the given scope.
 */
class DyteWaitlistedParticipant internal constructor(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String?,
    private val waitlistController: IWaitlistController,
    private val scope: CoroutineScope,
) {
    fun acceptWaitListRequest() {
        // Sends this entry's id, not its userId.
        scope.launch { waitlistController.acceptWaitlistedRequest(id) }
    }

    /**
     * Returns before the controller call runs, and errors stay in scope.
     */
    fun rejectWaitListRequest() {
        scope.launch { waitlistController.rejectWaitlistedRequest(id) }
    }
}
