package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DyteHive(
    private val data: DyteRoomParticipants,
    private val _iceServers: MutableList<DyteIceServer?>?,
    private var _controllerContainer: IControllerContainer,
    private val callStatsClient: CallStats,
) : IDyteHive {
    private var _recvTransport: HiveTransport? = null
    private val _consumers: MutableMap<String, HiveConsumer> =
        mutableMapOf<String, HiveConsumer>()
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()
    /**
     * Unconfined runs launched work on the calling thread until its first suspension, so the flow
     * collection and stats registration start inside the caller.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Unconfined)


    private fun handleConsumer(consumer: HiveConsumer) {
        DyteLogger.info("DyteHive::handleConsumer::" + consumer.kind.name)
        consumer.observer.onEach { event ->
            if (event.eventName == "close") {
                handleCloseConsumer(consumer.id)
            }
        }.launchIn(coroutineScope)
    }

    private fun handleCloseConsumer(consumerId: String) {
        val consumer = _consumers[consumerId]
        if (consumer == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No consumer found for $consumerId")
            return
        }
        val appData = consumer.appData
        val peerId = consumersToParticipants[consumerId]
        if (peerId == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No participant found for consumer id $consumerId")
            return
        }
        // Only a Boolean true counts as screen share. A missing or non-Boolean flag is treated as
        // camera or microphone media.
        if (appData != null && appData["screenShare"] == true) {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                // If the peer has already left the joined list, this returns before the maps are
                // cleaned up.
                val participant =
                    _controllerContainer.participants.joined
                        .firstOrNull { it.id == peerId.id }
                        ?: return
                participant._screenShareTrack = null
                _controllerContainer.participantController.onPeerScreenSharedEnded(participant)
            }
        } else {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                _controllerContainer.participantController.onParticipantVideoMuted(peerId)
            } else {
                _controllerContainer.participantController.onPeerAudioMuted(
                    WebSocketPeerMuteModel(
                        peerId.id
                    )
                )
            }
        }
        _consumers.remove(consumer.id)
        consumersToParticipants.remove(consumerId)
    }

    private fun initConsumer(consumer: HiveConsumer?) {
        if (consumer == null) {
            return
        }
        DyteLogger.info("DyteHive::initConsumer::" + consumer.kind.name)
        coroutineScope.launch {
        callStatsClient.registerConsumer(ConsumerFacade(true, null, consumer))
        }
        handleConsumer(consumer)
        // handleCloseConsumer looks the consumer up in this map, so a close event handled before
        // this insertion is only logged.
        _consumers[consumer.id] = consumer
        producerIdToConsumerIdMap[consumer.producerId] = consumer.id
    }

    override suspend fun consumePeer(producingPeerId: String) {
        DyteLogger.info("DyteHive::consumePeer::" + producingPeerId)
        // Consuming needs an open receive transport, so this throws rather than queueing.
        if (_recvTransport == null || _recvTransport!!.closed) {
            throw Error("Receiving transport not connected")
        }
        val results = mutableListOf<CompletableDeferred<HiveConsumer>>()
        try {
            results.addAll(
                _recvTransport!!.consumePeer(
                    producingPeerId,
                    emptyMap()
                )
            )
        } catch (e: Exception) {
            // On failure, results stay empty, so nothing is awaited and the retry gets an empty
            // list.
            DyteLogger.error("DyteHive: Error on consuming peer", e)
        }
        val failedTasks: MutableList<Exception> =
            mutableListOf<Exception>()


        // Results are awaited one by one, and a failure in one does not stop the rest.
        for (result in results) {
            try {
                val consumer = result.await()
                val participant =
                    data.joined
                        .firstOrNull { it.id == consumer.peerId }
                if (participant != null) {
                    if (consumer.track.kind == MediaStreamTrackKind.Video) {
                        if (consumer.appData?.get("screenShare") == true) {
                            val participantDB =
                                data.joined
                                    .firstOrNull { participant.id == it.id }
                            if (participantDB != null) {
                                participantDB._screenShareTrack = consumer.track as VideoStreamTrack
                                _controllerContainer.participantController.onPeerScreenShareStarted(
                                    participantDB)
                            }
                        } else {
                            // A consumer created paused reports the video as muted, but its track
                            // is still stored.
                            participant._videoEnabled = !consumer.paused
                            participant._videoTrack = consumer.track as VideoStreamTrack
                            if (participant._videoEnabled) {
                                _controllerContainer.participantController.onPeerVideoUnmuted(
                                    WebSocketConsumerResumedModel(
                                        participant.id
                                    )
                                )
                            } else {
                                _controllerContainer.participantController.onPeerVideoMuted(
                                    WebSocketConsumerClosedModel(participant.id)
                                )
                            }
                        }
                    } else {
                        // Screen-share audio does not change the participant's audio enabled
                        // state.
                        if (consumer.appData?.get("screenShare") != true) {
                            participant._audioEnabled = !consumer.paused
                            if (participant._audioEnabled) {
                                _controllerContainer.participantController.onPeerAudioUnmuted(
                                    WebSocketPeerMuteModel(participant.id)
                                )
                            } else {
                                _controllerContainer.participantController.onPeerAudioMuted(
                                    WebSocketPeerMuteModel(participant.id)
                                )
                            }
                        }
                    }
                    // handleCloseConsumer needs this mapping to emit the matching mute or
                    // screen-share-ended event.
                    consumersToParticipants.put(consumer.id, participant)
                }
                // Consumers with no matching joined participant are still registered, but their
                // close event stops at the missing participant lookup.
                initConsumer(consumer)
            } catch (e: Exception) {
                // Only creation task failures are kept for the single retry. Other errors are
                // logged and that consumer is dropped.
                if(e is HiveConsumerCreationTaskException) {
                    failedTasks.add(e)
                } else {
                    DyteLogger.error("DyteHive: Unknown error on consume peer: " + e)
                }
            }
        }
        // Consumers whose creation failed once get a single retry
        val retryConsumers = _recvTransport!!.retryFailedConsumerCreationTasks(failedTasks)
        // Retried consumers only go through initConsumer. They get no participant state update and
        // no entry in consumersToParticipants, so their later close is only logged as a warning.
        for (retryResult in retryConsumers) {
            try {
                val consumer = retryResult.await()
                initConsumer(consumer)
            } catch (e: Exception) {
                if(e is HiveConsumerCreationTaskException) {
                    // A second failure is logged and not retried again.
                    DyteLogger.error("DyteHive: Consumer creation failed second time")
                } else {
                    DyteLogger.error("DyteHive: Unknown error on consume peer: " + e)
                }

            }
        }
    }

}
