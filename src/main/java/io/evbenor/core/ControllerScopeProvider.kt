package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.newSingleThreadContext

internal open class ControllerScopeProvider {
    /**
     * A single dedicated thread, so coroutines launched here run one at a time in launch order.
     */
    val serialScope = CoroutineScope(newSingleThreadContext("DyteScope${hashCode()}"))
    val callBackScope = CoroutineScope(Dispatchers.Default)

    fun isRunningOnMainThread(): Boolean {
        return true
    }

    /**
     * Cancels only serialScope. Work in callBackScope is left running.
     */
    open fun dispose() {
        serialScope.coroutineContext.cancel()
    }
}
