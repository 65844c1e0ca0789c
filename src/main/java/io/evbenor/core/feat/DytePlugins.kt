/*
 * Wraps a PluginsController: list reads block the caller while running in the given scope's
 * context, and the controller itself is the event emitter for listeners.
 */
package io.evbenor.core.feat

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.plugins.PluginsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DytePlugins internal constructor(
    internal val pluginsController: PluginsController,
    private val scope: CoroutineScope
) :
    PublicAPIEmitter<DytePluginEventsListener>() {

    fun getAll(): List<DytePlugin> {
        return runBlocking {
            withContext(scope.coroutineContext) { pluginsController.allPlugins }
        }
    }

    fun getActive(): List<DytePlugin> {
        return runBlocking {
            withContext(scope.coroutineContext) { pluginsController.activePlugins }
        }
    }

    override val eventEmitter: EventEmitter<DytePluginEventsListener> get() {
        return pluginsController
    }

    /**
     * Runs onCleared in the scope before cancelling it, because withContext on an already
     * cancelled scope's context throws instead of running the block.
     */
    internal suspend fun clear() {
        withContext(scope.coroutineContext) { pluginsController.onCleared() }
        scope.cancel()
    }

}
