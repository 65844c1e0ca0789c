package io.evbenor.core.feat

import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.RecordingController
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DyteRecordingEventsListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DyteRecording internal constructor(
    internal val recordingController: RecordingController,
    private val serialScope: CoroutineScope
) :
    PublicAPIEmitter<DyteRecordingEventsListener>() {

    internal override val emitterSuperClass: RecordingController = recordingController

    val recordingState: DyteRecordingState
        get() = recordingController.getState()

    /**
     * Stores the state object itself, not a string form of it.
     */
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["recordingState"] = recordingState
        return map
    }

    /**
     * These calls return at once, and the controller runs later on the supplied scope. Reading
     * recordingState right afterwards may still show the previous state.
     */
    fun start() {
        serialScope.launch {
            recordingController.start()
        }
    }

    fun stop() {
        serialScope.launch {
            recordingController.stop()
        }
    }

    fun pause() {
        serialScope.launch {
            recordingController.pause()
        }
    }

    fun resume() {
        serialScope.launch {
            recordingController.resume()
        }
    }
}
