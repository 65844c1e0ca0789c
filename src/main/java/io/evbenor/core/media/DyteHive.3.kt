package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.VideoStreamTrack
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import media.Target
import media.edge.ConsumerToggleRequest
import media.edge.ProducerCloseRequest

internal class DyteHive : IDyteHive {

    private lateinit var data: DyteRoomParticipants
    lateinit var socketHandler: HiveSFUSocketHandler
    lateinit var callStatsClient: CallStats

    private lateinit var coroutineScope: CoroutineScope

    private var _sendTransport: HiveTransport? = null

    private val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()

    private lateinit var consumersToParticipants: HashMap<String, DyteJoinedMeetingParticipant>

    private lateinit var _controllerContainer: IControllerContainer

    lateinit var observer: MutableSharedFlow<HiveEmitData>

    /**
     * Runs on the main thread. An unknown consumer id, or a consumer with no mapped participant,
     * is logged and ignored.
     */
    override fun handleResumeConsumer(id: String) {
        DyteLogger.info("DyteHive::handleResumeConsumer::$id")
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::" + "No consumer found for $id")
                return@runOnMainThread
            }

            val participant = consumersToParticipants[id]
            if (participant == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::" + "No participant found for consumer id $id")
                return@runOnMainThread
            }

            val isVideoTrack = consumer.track is VideoStreamTrack

            // This try only covers building the request and launching. Errors thrown later inside
            // the launched coroutine are not caught here.
            try {
                val req = ConsumerToggleRequest(
                    id,
                    false,
                )
                coroutineScope.launch {
                    sendConsumerToggle(req)
                }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on resuming consumer $id: $e")
            }

            // Launched separately from the toggle request, so nothing orders the local resume
            // against the request being sent.
            coroutineScope.launch {
                consumer.resume()
            }

            // Only video consumers notify the participant controller. Audio resumes without any
            // callback here.
            if (isVideoTrack) {
                if (consumer.appData?.get("screenShare") == true) {
                    DyteLogger.info("DyteHive::handleResumeConsumer::" + "screenShare")
                    // Screen share uses the matching entry in data.joined, not the mapped
                    // participant. If that participant has not joined, no screen-share event is
                    // raised.
                    val screenShareParticipant = data.joined.firstOrNull{ it.id == participant.id } ?: return@runOnMainThread
                    // The cast cannot fail because isVideoTrack was checked above.
                    screenShareParticipant._screenShareTrack = consumer.track as VideoStreamTrack
                    _controllerContainer.participantController.onPeerScreenShareStarted(screenShareParticipant)
                } else {
                    DyteLogger.info("DyteHive::handleResumeConsumer::" + "camTrack")
                    _controllerContainer.participantController.onParticipantVideoUnmuted(participant,consumer.track as VideoStreamTrack)
                }
            }
        }
    }

    suspend fun handleProducerClose(
        producerType: ProducerType,
        producer: HiveProducer,
        offer: SessionDescription,
        cb: suspend (SessionDescription) -> Any
    ) {
        val req = ProducerCloseRequest(
            producerId = producer.id,
            sdp = media.SessionDescription(
                sdp = offer.sdp,
                type = offer.type.toString().lowercase(),
                target = Target.PUBLISHER
            )
        )

        // A null response, a missing description or an unrecognised SDP type all throw here. They
        // are logged, and cb is then never called.
        try {
            val res = socketHandler.closeProducer(req)
            val description = res!!.description!!
            val answer = SessionDescription(
                stringToSessionDescriptionType(description.type)!!,
                description.sdp
            )
            cb(answer)
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Producer close error: $e")
        }
    }

    /**
     * collect suspends until the producer's observer completes, so callers should run this in its
     * own coroutine.
     */
    suspend fun handleProducer(
        producerType: ProducerType,
        producer: HiveProducer,
        onDisconnect: () -> Unit
    ) {
        val producerCollector = producerCollector(producer, this, producerType, onDisconnect)
        producer.observer.collect(producerCollector)
    }

    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: HiveProducerOptions,
        onDisconnect: () -> Unit
    ) {
        DyteLogger.info("DyteHive::createProducer::${producerType.name}")
        // A missing or closed send transport makes this a logged no-op.
        if ((_sendTransport == null) || (_sendTransport?.closed == true)) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed")
            return
        }

        try {
            val producer = _sendTransport!!.produce(options = producerOptions)
            DyteLogger.info("DyteHive: got producer, ${producer.kind}")
            coroutineScope.launch {
                createProducerJob(producerType, producer, onDisconnect)
            }
            // Keyed by producerType.toString(). pauseProducer and resumeProducer must pass that
            // same string. A later producer of the same type overwrites this entry.
            _producers[producerType.toString()] = producer

            val producerFacade = ProducerFacade(
                true,
                producer = producer
            )

            this.callStatsClient.registerProducer(producerFacade)

            // A local screen-share producer reports the self participant as having started screen
            // sharing.
            if (producer.appData["screenShare"] == true) {
                _controllerContainer.participantController.onPeerScreenShareStarted(_controllerContainer.selfController.self)
                _controllerContainer.selfController.emitEvent(createProducerEvent)
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Create Producer Error for $producerType: $e")
        }
    }

    /**
     * An unknown type is logged and ignored rather than treated as an error.
     */
    override suspend fun pauseProducer(type: String) {
        DyteLogger.info("DyteHive::pauseProducer::$type")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseProducer: Producer type = $type not found")
            return
        }
        producer.pause()
        DyteLogger.info("DyteHive: $type producer id = ${producer.id} paused")
    }

    override suspend fun resumeProducer(type: String) {
        DyteLogger.info("DyteHive::resumeProducer::${type}")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeProducer: Producer type = $type not found")
            return
        }
        producer.resume()
        DyteLogger.info("DyteHive: $type producer id = ${producer.id} resumed")
    }

}
