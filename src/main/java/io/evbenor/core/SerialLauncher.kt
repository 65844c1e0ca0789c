package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Launches each block on [scope] once every block launched before it has returned. The lock grants
 * in launch order, so a block that suspends (on a network call, say) still finishes before the next
 * one starts, which a single-threaded scope alone does not ensure.
 */
internal class SerialLauncher(private val scope: CoroutineScope) {
    private val mutex = Mutex()

    /**
     * withLock frees the lock even when a block throws, so later blocks still run; the failure
     * reaches scope like any launch.
     */
    operator fun invoke(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch { mutex.withLock { block() } }
}
