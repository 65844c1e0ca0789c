/*
 * Stops the hive's screen share when the string flow emits exactly screenShareStopped; other
 * values are ignored.
 */
package io.evbenor.core.media

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenShareStoppedCollector(private val hive: DyteHive) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "screenShareStopped") {
            hive.stopShareScreen()
        }
    }
}
