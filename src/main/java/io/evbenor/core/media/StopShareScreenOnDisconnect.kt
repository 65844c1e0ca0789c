package io.evbenor.core.media

import kotlinx.coroutines.runBlocking

/**
 * Internal function to stop screen share when disconnected.
 *
 * @property hive [DyteHive] instance.
 */
internal class StopShareScreenOnDisconnect(private val hive: DyteHive) : () -> Unit {
    /**
     * The caller gets no result; an exception thrown by stopShareScreen propagates out of invoke.
     */
    override fun invoke() {
        // Blocks the calling thread until the suspending stop call returns.
        runBlocking {
            hive.stopShareScreen()
        }
    }
}
