/*
 * Handles events emitted by one Hive producer for its DyteHive. On close, any payload's offer SDP
 * and answer callback go to the hive's close handler, then the producer's entry, keyed by its
 * type's string, is removed and onDisconnect runs. Other event names are ignored.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.SessionDescription

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ProducerCloseCollector(
    private val producer: HiveProducer,
    private val hive: DyteHive,
    private val producerType: ProducerType,
    private val onDisconnect: () -> Unit,
) : FlowCollector<HiveEmitData> {

    override suspend fun emit(value: HiveEmitData) {
        when (value.eventName) {
            "close" -> {
                // Without data, the close handler is skipped, but the producer is still removed
                // and onDisconnect still runs.
                value.data?.let {
                    val data = it as Map<*, *>
                    val offer = data["offerSdp"] as SessionDescription
                    @Suppress("UNCHECKED_CAST")
                    val cb = data["callback"] as suspend (answer: SessionDescription) -> Any
                    // A missing or non-string reason falls back to a fixed default, used only for
                    // the log line.
                    val reason = data["reason"] as? String ?: "Reason not provided peepoSad"
                    DyteLogger.info("DyteHive: Producer Id = ${producer.id} closed with reason: $reason")
                    // Holding the hive's producer-close mutex serializes this handler with any
                    // other holder of that mutex.
                    hive.producerCloseMutex.withLock {
                        hive.handleProducerClose(producerType, producer, offer, cb)
                    }
                }
                hive._producers.remove(producerType.toString())
                onDisconnect()
            }

            "trackended" -> {
                DyteLogger.info("DyteHive: Producer Trackended for $producerType")
                // Camera and microphone track endings are only logged; any other producer type
                // disconnects.
                if (producerType != ProducerType.CAM && producerType != ProducerType.MIC) {
                    onDisconnect()
                }
            }
        }
    }
}
