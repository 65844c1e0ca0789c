package io.evbenor.core.feat

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Shared participant state. Audio and video changes are pushed to listeners through
 * participantController, and listeners are registered per participant instance.
 */
abstract class DyteMeetingParticipant internal constructor(
    open val id: String,
    open val userId: String,
    open val name: String,
    open val picture: String?,
    open val isHost: Boolean,
    open val clientSpecificId: String?,
    open val flags: ParticipantFlags,
    open val presetName: String,
    internal val participantController: ParticipantController
) {

    internal var _audioEnabled: Boolean = false
        set(value) {
            // The field is assigned before emitting, and listeners get the value assigned here even
            // when they are told later, on the main thread.
            // An event fires on every assignment, even when the value is unchanged.
            field = value
            participantController.emitEvent { it.onAudioUpdate(value, this@DyteMeetingParticipant) }
        }

    internal var _videoEnabled: Boolean = false
        set(value) {
            field = value
            participantController.emitEvent { it.onVideoUpdate(value, this@DyteMeetingParticipant) }
        }

    /**
     * Unlike audio and video, this has no setter hook, so stage changes emit no event from here.
     */
    internal var _stageStatus: StageStatus = StageStatus.OFF_STAGE

    open val stageStatus: StageStatus
        get() = _stageStatus

    val audioEnabled: Boolean get() = _audioEnabled
    val videoEnabled: Boolean get() = _videoEnabled

    /**
     * Runs this participant's calls one at a time, on the shared pool rather than a thread of its
     * own, so participants that come and go leave no threads behind.
     */
    protected val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    /**
     * stageStatus is exported as its toString() text and flags as a nested map.
     */
    open fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "id" to id,
            "userId" to userId,
            "name" to name,
            "picture" to picture,
            "isHost" to isHost,
            "clientSpecificId" to clientSpecificId,
            "flags" to flags.toMap(),
            "audioEnabled" to audioEnabled,
            "videoEnabled" to videoEnabled,
            "stageStatus" to stageStatus.toString(),
        )
    }

    fun addParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
        participantController.addParticipantUpdateListener(this, participantUpdateListener)
    }

    fun removeParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
        participantController.removeParticipantUpdateListener(this, participantUpdateListener)
    }

    fun removeParticipantUpdateListeners() {
        participantController.removeParticipantUpdateListeners(this)
    }
}
