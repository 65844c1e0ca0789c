/*
 * Turns events emitted by one hive transport into signaling calls to the media server, and relays
 * the server's answers back through the transport's external observer. `invoke` dispatches on the
 * event name. The request/response events ("negotiate", "connect", "produce", "consume",
 * "consumePeer") each call `hive` or `hive.socketHandler` and emit a matching "return…" event. The
 * `consuming` flag selects the receiving or sending role: it decides whether "produce" is ignored,
 * which target "connect" uses, and which transport reference "close" clears. Data-channel messages
 * from the server drive consumer pause/resume, rejoin and reconnect requests, and renegotiation
 * answers sent back over the channel. Server failures caught in `try` blocks are only logged, so
 * no "return…" event follows them.
 */
package io.evbenor.core.media

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveConsumerStateObject
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import media.CreateTransportRequest
import media.ProducerKind
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ProducerCreateRequest
import media.SessionDescription as MediaSessionDescription

/**
 * Each handler is bound to one transport, and `consuming` fixes its role for every event it
 * handles.
 */
internal class TransportEventHandler(
    private val consuming: Boolean,
    private val hive: DyteHive,
    private val transport: HiveTransport,
) {
    /**
     * Suspends because the socket calls suspend. Event names with no branch are ignored. Each
     * branch casts the untyped `event.data` to the type it expects. Casts and `!!` placed before a
     * `try` throw straight to the caller when the payload does not match.
     */
    suspend operator fun invoke(event: HiveEmitData) {
        when (event.eventName) {
           "connectionstatechange" -> {

               // Only Failed and Disconnected are logged, and only while the transport is still
               // open. The `return` leaves `invoke` entirely; all other states do nothing.
               when (event.data as HiveConnectionState) {
                   HiveConnectionState.Failed -> {
                       if (transport.closed) return
                       DyteLogger.warn("DyteHive: ${transport.direction} transport failed")
                   }
                   HiveConnectionState.Disconnected -> {
                       if (transport.closed) return
                       DyteLogger.warn("DyteHive: ${transport.direction} transport disconnected")
                   }

                   else -> {}
               }
            }

            "negotiate" -> {
                val offer = event.data!! as SessionDescription
                // This call has no `try`, so a failure in `hive.negotiate` propagates to whoever
                // invoked the handler.
                val answer = hive.negotiate(transport, offer)

                transport.externalObserver.emit(HiveEmitData("returnNegotiate", answer))
            }

            "consumePeer" -> {
                val producingPeerId = event.data!! as String
                // No `track_id` is set, so the request covers every producer of that peer. The
                // reply is keyed the same way as `consumer_ids_map`.
                val req = ConsumePeerRequest(peer_id = producingPeerId)

                try {
                    val res = hive.socketHandler.consume(req)

                    // Every entry needs both `producer_track` and `producer_state`. One incomplete
                    // entry throws inside the `try`, and the whole reply is dropped after the
                    // error is logged.
                    val producers = res.consumer_ids_map!!.map.mapValues {
                        HiveConsumerStateObject(
                            consumerId = it.value.consumer_id,
                            trackId = it.value.producer_track!!.track_id,
                            streamId = it.value.producer_track!!.stream_id,
                            screenShare = it.value.producer_state!!.screen_share,
                            paused = it.value.producer_state!!.pause,
                            kind = if (it.value.producer_state?.kind == ProducerKind.VIDEO) MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
                            )
                    }

                    transport.externalObserver.emit(HiveEmitData("returnConsumePeer", producers))

                } catch (e: Exception) {
                    DyteLogger.error("DyteHive: consumePeer error: $e")
                }
            }

            "produce" -> {
                // Only produce on publisher
                if(consuming) return

                // The keys "offer", "kind" and "paused" are required. "appData" may be absent.
                val data = event.data!! as Map<String, Any>

                val offer = data["offer"]!! as SessionDescription
                val kind = data["kind"]!! as MediaStreamTrackKind
                val paused = data["paused"]!! as Boolean
                val appData = data["appData"] as Map<String, Any>?

                val parsedSdp = SDPUtils.parse(offer.sdp)

                // Picks the last m-section of the matching type. For example, with sections audio,
                // video, video and kind Video, the third section is used. If no section matches,
                // `last` throws; that call, like `msid!!`, sits outside the `try`.
                val media = parsedSdp.media.last { if (kind == MediaStreamTrackKind.Video) it.type == "video" else it.type == "audio" }

                val offerReq = MediaSessionDescription(
                    sdp = offer.sdp,
                    type = offer.type.toString().lowercase(),
                    target = Target.PUBLISHER
                )

                val req = ProducerCreateRequest(
                    kind = kind.toString().lowercase(),
                    pause = paused,
                    description = offerReq,
                    track_id = media.msid!!,
                    screen_share = appData?.get("screenShare") as? Boolean ?: false)

                try {
                    val res = hive.socketHandler.produce(req)
                    val answer = res.description!!

                    // A null result from `stringToSessionDescriptionType` or a missing description
                    // throws. The catch below then logs it, and no "returnProduce" is emitted.
                    val sdpAnswer = SessionDescription(sdp=answer.sdp, type=hive.stringToSessionDescriptionType(answer.type)!!)
                    transport.externalObserver.emit(HiveEmitData("returnProduce", mapOf<String, Any>(
                        "answer" to sdpAnswer,
                        "producerId" to res.producer_id
                    )))
                } catch (e: Exception) {
                    DyteLogger.error("DyteHive: Create Producer Error: $e")
                    return
                }

            }

            "close" -> {
                if (consuming) {
                    // Every current consumer is handed to call stats as a transport-close listener
                    // before the receive transport reference is cleared.
                    hive._consumers.values.forEach {consumer ->
                        hive.callStatsClient.registerConsumerListenerOnTransportClose(ConsumerFacade(
                            consumer = consumer,
                            source = true
                        ))
                    }

                    hive._recvTransport = null
                    // This early return means the "closed" log below runs only when the send
                    // transport closes.
                    return
                } else {
                    hive._producers.values.forEach {producer ->
                        hive.callStatsClient.registerProducerListenerOnTransportClose(ProducerFacade(
                            producer = producer,
                            source = true
                        ))
                    }

                    hive._sendTransport = null
                }

                DyteLogger.info("DyteHive: ${transport.direction} with id = ${transport.id} closed")
            }

            "connect" -> {
                val offer = event.data!! as SessionDescription
                // The same offer handling serves both roles: SUBSCRIBER when receiving, PUBLISHER
                // when sending.
                val target = if(consuming) Target.SUBSCRIBER else Target.PUBLISHER
                val offerData = MediaSessionDescription(
                    sdp = offer.sdp,
                    type = offer.type.toString().lowercase(),
                    target = target
                )
                val req = CreateTransportRequest(
                    consume = consuming,
                    description = offerData,
                )

                try {
                    val res = hive.socketHandler.createTransport(req)

                    // The server-assigned id is stored before the description is checked. It is
                    // therefore kept even if the answer is missing and the catch fires.
                    transport.serverId = res.transport_id
                    val answer = res.description!!
                    val ans: SessionDescription = SessionDescription(type = hive.stringToSessionDescriptionType(answer.type)!!, sdp = answer.sdp)

                    transport.externalObserver.emit(HiveEmitData("returnConnect", ans))
                } catch (e: Exception) {
                    DyteLogger.error("DyteHive: ${transport.direction} connection error", e)
                }
            }

            "consume" -> {
                val data = event.data!! as Map<String, Any>
                val producerId = data["producerId"]!! as String
                val producingPeerId = data["producingPeerId"]!! as String

                // `producerId` is sent as the `track_id` and is also the key used to find the
                // result in `consumer_ids_map`.
                val req = ConsumePeerRequest(peer_id = producingPeerId, track_id = producerId)

                try {
                    val res = hive.socketHandler.consume(req)
                    // A missing map, entry, state or track throws inside the `try`. It is logged,
                    // and no "returnConsume" is emitted.
                    val producerState = res.consumer_ids_map!!.map[producerId]!!.producer_state
                    val producerTrack = res.consumer_ids_map!!.map[producerId]!!.producer_track

                    transport.externalObserver.emit(HiveEmitData("returnConsume",
                        HiveConsumerStateObject(
                        consumerId = res.consumer_ids_map!!.map[producerId]!!.consumer_id,
                        screenShare = producerState!!.screen_share,
                        trackId = producerTrack!!.track_id,
                        streamId = producerTrack.stream_id,
                        kind = if (producerState.kind == ProducerKind.VIDEO) MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
                        paused = producerState.pause,
                    )))
                } catch (e: Exception) {
                    DyteLogger.error("DyteHive: Error during consuming on server", e)
                }
            }

            "datachannel" -> {
                val data = event.data!! as Map<String, Any>
                val channel = data["channel"]!! as DataChannel
                val msg = data["parsedMessage"]!! as DCMessage

                // The sending side ignores everything on the "negotiation" channel. Such messages
                // are handled only by a receiving handler.
                if(channel.label == "negotiation" && !consuming) return

                try {
                    when(msg.type) {
                        "consumer_toggle" -> {
                            // A payload value counts as true only when its primitive content is
                            // exactly "true". A missing key gives false (unmuted).
                            val mute = (msg.payload["mute"] as JsonPrimitive?)?.content == "true"
                            val mediaTrackId = (msg.payload["trackId"] as JsonPrimitive?)?.content

                            DyteLogger.info("DyteHive: consumer_toggle: Id = ${mediaTrackId}, muted = ${mute}")
                            // The consumer is looked up by the payload's trackId, but pause and
                            // resume are called with the consumer's own id.
                            val consumer = hive.consumers[mediaTrackId]
                            if(consumer == null) {
                                DyteLogger.info("DyteHive: consumer_toggle: Id = ${mediaTrackId} not found")
                            } else if(consumer.paused != mute) {
                                DyteLogger.info("DyteHive: consumer_toggle: state is not same")
                                if(mute) {
                                    hive.handlePauseConsumer(consumer.id)
                                } else {
                                    hive.handleResumeConsumer(consumer.id)
                                }
                            }
                        }

                        "hub-disconnect" -> {
                            val fullReconnect = (msg.payload["full-reconnect"] as JsonPrimitive?)?.content == "true"

                            DyteLogger.info("DyteHive: media hub disconnected, full reconnect: ${fullReconnect}")
                            // Without "full-reconnect" set to "true", the disconnect is only
                            // logged.
                            if(fullReconnect) {
                                hive.observer.emit(HiveEmitData("rejoin"))
                            }
                        }

                        "offer" -> {
                            val offer = SessionDescription(
                                type = SessionDescriptionType.Offer,
                                sdp = (msg.payload["sdp"] as JsonPrimitive?)?.content!!.replace("\\r\\n","\n")
                            )

                            val answer: SessionDescription
                            try {
                                // If applying the offer fails, the error text is sent back over
                                // the same channel instead of an answer. If the exception has no
                                // message, the `!!` throws and the outer catch logs it instead.
                                answer = transport.setRemoteOffer(offer)
                            } catch (e: Exception) {
                                DyteLogger.warn("DyteHive: datachannel:events error: $e")

                                val resPayload = DCMessage("error", mapOf("error" to JsonPrimitive(e.message!!)))
                                channel.send(Json.encodeToString(DCMessage.serializer(), resPayload).toByteArray())
                                return
                            }
                            // The reply mirrors the offer format: a DCMessage of type "answer"
                            // carrying the lowercased type and the sdp, JSON-encoded and sent as
                            // bytes on the incoming channel.
                            val resPayload = DCMessage("answer", mapOf(
                                "type" to JsonPrimitive(answer.type.toString().lowercase()),
                                "sdp" to JsonPrimitive(answer.sdp)
                            ))
                            val answerJson = Json.encodeToString(DCMessage.serializer(), resPayload)
                            channel.send(answerJson.toByteArray())
                        }

                        "publisher" -> {
                            // Only "general-failure" triggers anything: it asks the hive observer
                            // to reconnect this transport. Other error values, or none, are
                            // ignored.
                            when((msg.payload["error"] as JsonPrimitive?)?.content) {
                                "general-failure" -> {
                                    hive.observer.emit(HiveEmitData("reconnect_transport", transport))
                                }
                            }
                        }

                        else -> {
                            DyteLogger.warn("DyteHive: Unknown datachannel event received from hive node: ${msg.type}")
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while handling a message is reduced to this warning. It names
                    // only the channel label, not the exception.
                    DyteLogger.warn("DyteHive: Unable to handle the incoming datachannel message on ${channel.label}")
                }

            }

        }
    }


}
