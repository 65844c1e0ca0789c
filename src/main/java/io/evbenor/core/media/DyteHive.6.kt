package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import media.edge.ConsumerCloseRequest

class DyteHive(
    private val data: DyteRoomParticipants,
    private val socketHandler: HiveSFUSocketHandler,
) : IDyteHive {

    private val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
    val producerIdToConsumerIdMap: MutableMap<String, String> = mutableMapOf()

    private var _recvTransport: HiveTransport? = null

    private lateinit var _controllerContainer: IControllerContainer
    private val consumersToParticipants: HashMap<String, DyteJoinedMeetingParticipant> = HashMap()


    override suspend fun handleNewConsumer(
        hiveConsumerOptions: HiveConsumerOptions
    ) {
        // Consumers are created only on an open receive transport; otherwise the request is
        // dropped without logging or retrying.
        if (_recvTransport == null || _recvTransport!!.closed) return

        DyteLogger.info("DyteHive::handleNewConsumer::")

        try {
            val consumer = _recvTransport!!.consume(hiveConsumerOptions).await()

            var screenShare = false

            // Uses the first joined participant whose id matches the consumer's peerId. If there
            // is none, no participant state or mapping changes, but the consumer is still
            // initialised below.
            data.joined.filter {
                it.id == consumer.peerId
            }.getOrNull(0)?.let {

                if (consumer.track.kind == MediaStreamTrackKind.Video) {
                    // This is true only when appData holds the Boolean true under "screenShare". A
                    // missing appData, a missing key or any other value means false.
                    screenShare = hiveConsumerOptions.appData?.get("screenShare") == true

                    if (screenShare) {
                        data.joined.find { participant ->
                            participant.id == it.id
                        }?.let {
                            it._screenShareTrack = consumer.track as VideoStreamTrack

                            _controllerContainer.participantController.onPeerScreenShareStarted(
                                it
                            )
                        }
                    } else {

                        // A null paused flag counts as enabled, so video starts unmuted unless
                        // paused is explicitly true.
                        it._videoEnabled = hiveConsumerOptions.paused?.not() ?: true

                        it._videoTrack = consumer.track as VideoStreamTrack

                        if (it._videoEnabled) {
                            _controllerContainer.participantController.onPeerVideoUnmuted(
                                WebSocketConsumerResumedModel(it.id)
                            )
                        } else {
                            _controllerContainer.participantController.onPeerVideoMuted(
                                WebSocketConsumerClosedModel(it.id)
                            )
                        }
                    }
                } else {
                    screenShare = hiveConsumerOptions.appData?.get("screenShare") == true

                    // Screen-share audio updates no audio state or callback, but its consumer is
                    // still mapped to the participant below.
                    if (!screenShare) {
                        it._audioEnabled = hiveConsumerOptions.paused?.not() ?: true

                        if (it._audioEnabled) {
                            _controllerContainer.participantController.onPeerAudioUnmuted(
                                WebSocketPeerMuteModel(it.id)
                            )
                        } else {
                            _controllerContainer.participantController.onPeerAudioMuted(
                                WebSocketPeerMuteModel(it.id)
                            )
                        }


                    }
                }


                consumersToParticipants[consumer.id] = it
            }



            initConsumer(consumer)
        } catch (ex: Exception) {

            when (ex) {
                is HiveConsumerCreationTaskException -> {
                    // Only the one failed task is retried, once; if the retry fails again, the
                    // error is logged and not retried further.
                    _recvTransport!!.retryFailedConsumerCreationTasks(
                        consumerCreationTasks = listOf(ex)
                    ).first().run {
                        try {
                            initConsumer(await())
                        } catch (ex: Exception) {
                            if (ex is HiveConsumerCreationTaskException) {
                                DyteLogger.error("DyteHive: Failed to complete consumer creation task again")
                            } else {
                                DyteLogger.error("DyteHive: Unknown error on creating consumer: $ex")
                            }
                        }
                    }
                }

                else -> {
                    DyteLogger.error("DyteHive: Unknown error on creating consumer: $ex")
                }
            }
        }
    }

    override suspend fun closeConsumer(consumerId: String, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumer::"+consumerId)
        closeConsumers(consumerIds = listOf(consumerId), force = force)
    }

    override suspend fun closeConsumers(consumerIds: List<String>, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumers::")

        var closeLocally = true

        // Ids not in _consumers are dropped before the server request. If none remain, no request
        // is sent, and the local close loop below has nothing to do.
        val filteredConsumerIds = consumerIds.filter { id ->
            _consumers[id].let {
                if (it == null) {
                    DyteLogger.info("DyteHive: CloseConsumer: Consumer Id = $id not found")
                }
                it != null
            }
        }

        val closeConsumerMutex = Mutex()
        try {
            if (filteredConsumerIds.isNotEmpty()) {
                val req = ConsumerCloseRequest(filteredConsumerIds)
                closeConsumerMutex.withLock {
                    socketHandler.closeConsumer(req)
                }
            }
        } catch (e: Exception) {
            DyteLogger.info("DyteHive: Error on Closing Consumer: $e")
            // If the server request failed, consumers are closed locally only when forced
            closeLocally = force ?: false
        }

        // Reached when the server request succeeded, was skipped, or failed with force set to
        // true.
        if (!closeLocally) return

        filteredConsumerIds.forEach { consumerId ->
            val consumer = consumers[consumerId]
            // The producer mapping is removed before the consumer is closed, so a producer id no
            // longer resolves to this consumer.
            producerIdToConsumerIdMap.remove(consumer?.producerId)
            consumer?.close("Manually closed")
        }
    }


}
