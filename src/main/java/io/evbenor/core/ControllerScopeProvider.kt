/*
 * Supplies two coroutine scopes: serialScope runs tasks one at a time on a dedicated thread named
 * with this instance's hash code, and callBackScope uses the shared Default pool; that thread is
 * released only when dispose runs.
 */
package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.newSingleThreadContext

internal open class ControllerScopeProvider {
    private val serialContext = newSingleThreadContext("DyteScope${hashCode()}")

    val serialScope = CoroutineScope(serialContext)
    val callBackScope = CoroutineScope(Dispatchers.Default)

    fun isRunningOnMainThread(): Boolean {
        return true
    }

    /**
     * Cancels serialScope and ends its thread. Work in callBackScope is left running.
     */
    open fun dispose() {
        serialScope.coroutineContext.cancel()
        serialContext.close()
    }
}
