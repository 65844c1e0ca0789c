package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.LiveStreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DyteLiveStream internal constructor(private val controller: IControllerContainer) {

    /**
     * Start and stop run one at a time in call order, on the shared pool. Both calls return before
     * the work is done, so state may not change at once.
     */
    private val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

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
