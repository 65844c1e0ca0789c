package io.evbenor.core.controllers.stage

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the two stage controllers (room node and socket service): the stage actions behind
 * [io.evbenor.core.feat.DyteStage], the emitter of stage events, and an [InternalEvents] listener
 * (onRoomJoined). [scope] is where DyteStage runs the actions.
 */
internal abstract class BaseStageController(
    self: DyteSelfParticipant,
    val scope: CoroutineScope,
) : EventEmitter<DyteStageEventListener>(), InternalEvents {

    /** Participants waiting for a host's answer to their stage request. */
    abstract val accessRequests: List<DyteJoinedMeetingParticipant>

    abstract val viewers: List<DyteJoinedMeetingParticipant>

    /** Subscribes to the stage events of the controller's socket; called once after building. */
    abstract fun setupEvents()

    /**
     * Suspending. Callers outside a coroutine go through DyteStage, which launches these calls on
     * scope.
     */
    abstract suspend fun requestAccess()

    abstract suspend fun cancelRequestAccess()

    abstract suspend fun join()

    abstract suspend fun leave()

    /**
     * Called from DyteStage on the scope above. Like the other actions, it gives the caller no
     * result.
     */
    abstract suspend fun kick(id: String)

    abstract suspend fun grantAccess(id: String)

    abstract suspend fun grantAccessAll()

    abstract suspend fun denyAccess(id: String)

    abstract suspend fun denyAccessAll()
}
