package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.LiveStreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class DyteLiveStream internal constructor(private val controller: IControllerContainer) {

    /**
     * One thread runs start and stop in call order. Both calls return before the work is done, so
     * state may not change at once.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("DyteLiveStream"))

    fun start() {
        serialScope.launch { controller.liveStreamController.start() }
    }

    fun stop() {
        serialScope.launch { controller.liveStreamController.stop() }
    }

    /**
     * Each read goes to the controller, so the value is current, not cached.
     */
    val liveStreamUrl: String?
        get() = controller.liveStreamController.livestreamData.liveStreamUrl

    val state: LiveStreamState
        get() = controller.liveStreamController.livestreamData.state

    val roomName: String
        get() = controller.metaController.roomName
}
