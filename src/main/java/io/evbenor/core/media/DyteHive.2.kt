package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import media.edge.ConsumerToggleRequest

class DyteHive(
    data: DyteRoomParticipants,
    callStatsClient: CallStats,
    private val coroutineScope: CoroutineScope,
    controllerContainer: IControllerContainer
) : IDyteHive {
    private val data = data
    private val callStatsClient: CallStats = callStatsClient
    private var _device: HiveDevice? = null
    private var _sendTransport: HiveTransport? = null
    private var _recvTransport: HiveTransport? = null
    private val _consumers = mapOf<String, HiveConsumer>()
    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()

    private var _controllerContainer: IControllerContainer = controllerContainer

    init {
        init()
    }

    /**
     * Method to create WebRTC receive Transport
     *
     * @param model transport creation data, not used by hive
     * @param iceServers ice servers; only those with a username are used
     */
    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel?,
        iceServers: List<IceServerData>
    ) {
        // A receive transport that exists and is connected is kept as is; a missing or
        // disconnected one is replaced by a new one.
        if (_recvTransport != null && _recvTransport!!.getConnected()) {
            return
        }

        // Only servers with a non-blank username are kept, each turned into a single-URL
        // IceServer; three entries with one blank username give two servers.
        var hiveIceServers =
            iceServers.filter { it.username.isNullOrBlank().not() }.map {
                IceServer(
                    listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!
                )
            }
        try {
            val transport = _device!!.createRecvTransport(
                HiveTransportOptions(
                    hiveIceServers,
                )
            )
            // The transport is initialised and passed to handleTransport (true marks receive)
            // before connect() is called.
            transport.init()
            handleTransport(transport, true)
            transport.connect()
            callStatsClient
                .registerConsumingTransport(TransportFacade(true, null, transport))
            // Assigned only after connect and registration succeed; if any step throws, the
            // earlier value stays and the log below reports its ID or null.
            _recvTransport = transport
            // The producer-to-consumer map is cleared only when a new receive transport is in
            // place; a failure above leaves it as it was.
            getProducerIdToConsumerIdMap().clear()
        } catch (exp: Exception) {
            DyteLogger.error("DyteHive: Error on creating recv transport: $exp")
        }
        DyteLogger.info("DyteHive: Recv Transport created with ID = ${_recvTransport?.id}")
    }

    /**
     * Method to create WebRTC send Transport
     *
     * @param model transport creation data, not used by hive
     * @param iceServers ice servers; only those with a username are used
     */
    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel?,
        iceServers: List<IceServerData>
    ) {
        if (_sendTransport != null && _sendTransport!!.getConnected()) {
            return
        }

        var hiveIceServers =
            iceServers.filter { it.username.isNullOrBlank().not() }.map {
                IceServer(
                    listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!
                )
            }
        try {
            val transport = _device!!.createSendTransport(
                HiveTransportOptions(
                    hiveIceServers,
                )
            )
            transport.init()
            handleTransport(transport, false)
            transport.connect()
            callStatsClient
                .registerProducingTransport(TransportFacade(true, null, transport))
            // Assigned only after every step above succeeds, so a failure keeps the previous send
            // transport.
            _sendTransport = transport
        } catch (exp: Exception) {
            DyteLogger.error("DyteHive: Error on creating send transport: $exp")
        }
        DyteLogger.info("DyteHive: Send transport created with ID = ${_sendTransport?.id}")
    }

    /**
     * Method to handle pause consumer used in hive flow.
     *
     * @param id id of the consumer to pause
     */
    override fun handlePauseConsumer(id: String) {
        // The whole body runs through runOnMainThread; each return inside leaves only this block.
        _controllerContainer.getPlatformUtilsProvider().getPlatformUtils().runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handlePauseConsumer::No consumer found for $id")
                return@runOnMainThread
            }

            val participant = consumersToParticipants[id]

            if (participant == null) {
                DyteLogger.warn(
                    "DyteHive::handlePauseConsumer::No participant found for consumer id $id"
                )
                return@runOnMainThread
            }

            var isAudioTrack = consumer.track is AudioStreamTrack

            try {
                // The pause request and the local consumer.pause() are launched separately, so
                // their order is not fixed and this block waits for neither.
                val req = ConsumerToggleRequest(id, pause = true)
                coroutineScope.launch {
                    pauseConsumerRequest(req)
                }
            } catch (exp: Exception) {
                DyteLogger.error("DyteHive: Error on pausing consumer $id: $exp")
            }
            coroutineScope.launch {
                consumer.pause()
            }

            // this function only handles video tracks for now.
            if (isAudioTrack == false) {
                val appData = consumer.getAppData()
                // A screen-share consumer ends the sharer's screenshare instead of muting video;
                // if the participant is no longer in data.joined, nothing is reported.
                if (appData?.get("screenShare") == true) {
                    val sharerParticipant =
                        data
                            .joined
                            .find {
                                it.id == participant.id
                            }
                            ?: return@runOnMainThread

                    _controllerContainer
                        .getParticipantController()
                        .onPeerScreenSharedEnded(
                            sharerParticipant
                        )
                    return@runOnMainThread
                }
                _controllerContainer
                    .getParticipantController()
                    .onParticipantVideoMuted(participant)
            }
        }
    }


    /**
     * cleans up the [_sendTransport] and [_recvTransport]
     */
    override suspend fun cleanupTransport() {
        // Both are closed, then cleared, so the create methods will build fresh transports on the
        // next call.
        _sendTransport?.close()
        _recvTransport?.close()
        _sendTransport = null
        _recvTransport = null
        DyteLogger.info("DyteHive: Transports are closed")
    }

}
