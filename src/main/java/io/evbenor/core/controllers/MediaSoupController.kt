/*
 * Relays WebRTC transport and producer callbacks to the room node socket, turning each callback
 * into an outbound meeting event with a JSON payload. All writes to the producer ids, the cached
 * produce data and the consumer list run on serialScope, through withContext or launch, so they
 * happen one at a time in call order. onProduce caches the produce data and sends a PRODUCE
 * request whose reply yields a producer id. Camera video may be held back until
 * produceVideoIfNeeded runs. Consumers recorded by onNewConsumer are later looked up by id for
 * their app data and kind.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ProduceData
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.ArrayList

internal class MediaSoupController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IMediaSoupController {
    /**
     * Being lateinit, reading it before onProduce has run for any kind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _produceDataAudio: ProduceData
    /**
     * Read by produceVideoIfNeeded, so an onProduce call for camera video must come first.
     */
    private lateinit var _produceDataVideo: ProduceData
    override var videoProduceId: String? = null
        private set
    override var audioProduceId: String? = null
        private set
    private val consumers = ArrayList<WebSocketConsumerModel>()

    /**
     * Sends the same CONNECT_WEB_RTC_TRANSPORT event as onSendTransportConnected; only the log
     * text differs.
     */
    override suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) {
        withContext(serialScope.coroutineContext) {
            DyteLogger.info("onReceiveTransportConnected")
            // dtlsParameters arrives as JSON text and is parsed, so it is sent as a nested object
            // rather than a quoted string.
            val payload: JsonObject =
                JsonObject(
                    hashMapOf<String, JsonElement>(
                        "transportId" to JsonPrimitive(transportId),
                        "dtlsParameters" to BaseApiService.json.parseToJsonElement(dtlsParameters),
                    ),
                )
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
                payload,
            )
        }
    }

    override suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String) {
        withContext(serialScope.coroutineContext) {
            DyteLogger.info("onSendTransportConnected")
            val payload: JsonObject =
                JsonObject(
                    hashMapOf<String, JsonElement>(
                        "transportId" to JsonPrimitive(transportId),
                        "dtlsParameters" to BaseApiService.json.parseToJsonElement(dtlsParameters),
                    ),
                )
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
                payload,
            )
        }
    }

    override suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String?,
        isScreenshare: Boolean,
    ): String = withContext(serialScope.coroutineContext) {
        // Screenshare video and every non-video kind skip this branch, are sent at once and keep
        // their id in audioProduceId.
        if (kind == "video" && !isScreenshare) {
            _produceDataVideo = ProduceData(transportId, kind, rtpParameters, appData)
            // Camera video is only produced right away when it is enabled; otherwise it waits for produceVideoIfNeeded
            if (controllerContainer.selfController.self._videoEnabled) {
                videoProduceId = sendUnmuteMessage(_produceDataVideo)
            }
            // When the send was deferred this returns "" because no id exists yet.
            return@withContext videoProduceId ?: ""
        }
        _produceDataAudio = ProduceData(transportId, kind, rtpParameters, appData)
        audioProduceId = sendUnmuteMessage(_produceDataAudio)
        return@withContext audioProduceId ?: ""
    }

    override suspend fun produceVideoIfNeeded() {
        withContext(serialScope.coroutineContext) {
            // A produced video is not sent twice; destroyCurrentVideo clears the id so a later
            // call produces again from the cached data.
            if (videoProduceId == null) {
                videoProduceId = sendUnmuteMessage(_produceDataVideo)
            }
        }
    }

    override fun destroyCurrentVideo() {
        // The clear is queued on serialScope behind any pending produce work, and this method
        // returns before it runs.
        serialScope.launch {
            videoProduceId = null
        }
    }

    override suspend fun sendDestroyVideoMessage(): Boolean =
        withContext(serialScope.coroutineContext) {
            // Returns false without sending when no video producer exists; the id itself is left
            // as it is.
            val producerId =
                videoProduceId
                    ?: return@withContext false

            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.CLOSE_PRODUCER,
                JsonObject(
                    hashMapOf<String, JsonElement>(
                        "producerId" to JsonPrimitive(producerId),
                    ),
                ),
            )
            true
        }

    private suspend fun sendUnmuteMessage(produceData: ProduceData): String {
        // This check sits outside the try, so its IllegalArgumentException reaches the caller
        // instead of becoming "".
        val appData = requireNotNull(produceData.appData) { "appData must be non-null" }
        val body =
            hashMapOf<String, JsonElement>(
                "transportId" to JsonPrimitive(produceData.transportId),
                "rtpParameters" to BaseApiService.json.parseToJsonElement(produceData.rtpParameters),
                "kind" to JsonPrimitive(produceData.kind),
                "appData" to BaseApiService.json.parseToJsonElement(appData),
            )
        // A failed send, a failed parse or a reply that is not a WebSocketProducerConnectModel is
        // logged and gives "" instead of an id.
        return try {
            val resp =
                controllerContainer.roomNodeSocketService
                    .sendMessage(OutboundMeetingEventType.PRODUCE, JsonObject(body))
                    .let {
                        controllerContainer.socketMessageResponseParser
                            .parseResponse(it)
                    }.payload as WebSocketProducerConnectModel
            resp.id
        } catch (e: Exception) {
            DyteLogger.error("MediasoupController::unmute_error", e)
            return ""
        }
    }

    override fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel) {
        // The add is queued rather than done at once, so the consumer may not be in the list when
        // this call returns.
        serialScope.launch {
            consumers.add(webSocketConsumerModel)
        }
    }

    /**
     * Reads the list off serialScope and returns null for an unknown id, including one whose add
     * is still queued.
     */
    override fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData? =
        consumers.find { it.id == consumerId }?.appData

    /**
     * Unlike the app data lookup, an unknown id throws IllegalArgumentException here.
     */
    override fun getConsumerType(consumerId: String): String =
        consumers.find { it.id == consumerId }?.kind
            ?: throw IllegalArgumentException("consumer with $consumerId not found")

    override fun onProducerPause(producerId: String) {
        val body =
            mapOf(
                "producerId" to JsonPrimitive(producerId),
            )
        // The pause is queued on serialScope and sent later; the caller gets no result or error.
        serialScope.launch {
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.PAUSE_PRODUCER,
                JsonObject(body),
            )
        }
    }

    override fun onProducerResume(producerId: String) {
        val body =
            mapOf(
                "producerId" to JsonPrimitive(producerId),
            )
        // The resume is queued the same way, after any earlier queued sends.
        serialScope.launch {
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.RESUME_PRODUCER,
                JsonObject(body),
            )
        }
    }

    override fun onProducerClose(producerId: String) {
        val body =
            hashMapOf<String, JsonElement>(
                "producerId" to JsonPrimitive(producerId),
            )
        // Sends the same CLOSE_PRODUCER event as sendDestroyVideoMessage but for any producer id,
        // and does not clear videoProduceId or audioProduceId.
        serialScope.launch {
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.CLOSE_PRODUCER,
                JsonObject(body),
            )
        }
    }
}
