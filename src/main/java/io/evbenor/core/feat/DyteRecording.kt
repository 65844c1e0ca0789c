/*
 * Wraps a RecordingController for the public API: the current state is read from the controller on
 * each access, and start, stop, pause and resume are each handed to one SerialLauncher built on
 * the scope the caller supplies.
 */
package io.evbenor.core.feat

import io.evbenor.core.SerialLauncher
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.RecordingController
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DyteRecordingEventsListener
import kotlinx.coroutines.CoroutineScope

class DyteRecording internal constructor(
    internal val recordingController: RecordingController,
    private val serialScope: CoroutineScope
) :
    PublicAPIEmitter<DyteRecordingEventsListener>() {

    internal override val eventEmitter: RecordingController = recordingController

    /** Runs the public calls one after another, in the order they were made. */
    private val launchSerially = SerialLauncher(serialScope)

    val recordingState: DyteRecordingState
        get() = recordingController.getState()

    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        // Stores the state object as it is, without turning it into a string.
        map["recordingState"] = recordingState
        return map
    }

    fun start() {
        launchSerially {
            recordingController.start()
        }
    }

    /**
     * Queued behind any earlier start, pause or resume call, because all four share
     * launchSerially.
     */
    fun stop() {
        launchSerially {
            recordingController.stop()
        }
    }

    fun pause() {
        launchSerially {
            recordingController.pause()
        }
    }

    fun resume() {
        launchSerially {
            recordingController.resume()
        }
    }
}
