/*
 * Tracks a room's live stream URL, state and viewer count, and exposes them as a snapshot. init
 * subscribes one listener to four socket room events, then fetches the URL through the API client
 * on serialScope. Socket events and that fetch both write the same private fields. start and stop
 * only call the API client and emit events; state changes come from socket events or the fetch.
 * Each change is announced through the event controller.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.launch
import socket.livestreaming.LiveStreamingEvent
import socket.room.RoomPeerCountResponse

internal class LiveStreamController(
    controllerContainer:IControllerContainer,
    private val socketService: ISockratesSocketService,
):BaseController(controllerContainer), ILiveStreamController {

    /**
     * Written by both the initial fetch and STARTED socket events; null until one of them
     * succeeds.
     */
    private var _liveStreamUrl:String? = null
    private var _state:LiveStreamState = LiveStreamState.NONE
    private var _viewerCount:Int = 0

    /**
     * Builds a new snapshot on every read, so an object returned earlier does not reflect later
     * changes.
     */
    override val livestreamData: DyteLivestreamData
        get() = DyteLivestreamData(
            liveStreamUrl = _liveStreamUrl,
            roomName = controllerContainer.metaController.roomName,
            state = _state,
            viewerCount = _viewerCount,
        )


    override fun init() {
        socketService.subscribe(SocketServiceUtils.RoomEvent.STARTED.id, socketEventListener)
        socketService.subscribe(SocketServiceUtils.RoomEvent.STOPPED.id, socketEventListener)
        socketService.subscribe(SocketServiceUtils.RoomEvent.ERRORED.id, socketEventListener)
        socketService.subscribe(SocketServiceUtils.RoomEvent.ROOM_PEER_COUNT.id, socketEventListener)
        // Runs after the four subscriptions, so events that arrive while the fetch is pending are
        // still handled.
        loadLiveStreamUrl()
    }

    private fun loadLiveStreamUrl(){
        serialScope.launch {
            try {
                _liveStreamUrl = controllerContainer.apiClient.getLiveStreamUrl()
                // A successful fetch is treated as the stream running, so state becomes STARTED
                // and OnLiveStreamStarted fires without any socket event.
                _state = LiveStreamState.STARTED
                controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarted)
            }catch (e:Exception){
                // Any exception resets state to NONE and is only logged; no event is emitted.
                _state = LiveStreamState.NONE
                DyteLogger.info("LivestreamController::loadURL::failed")
            }
        }
    }

    override suspend fun loadData() {
        // Both sends carry no payload, and nothing here waits for or reads a reply.
        socketService.send(SocketServiceUtils.RoomEvent.GET_STAGE_PEERS.id,null)
        socketService.send(SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id,null)
    }

    override suspend fun start() {
        DyteLogger.info("DyteLiveStream::start::")
        // OnLiveStreamStarting fires before the API call. On failure, OnLiveStreamErrored follows
        // but _state is left unchanged.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarting)
        try {
            controllerContainer.apiClient.startLiveStream()
        }catch (e:Exception){
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamErrored)
            DyteLogger.error("LivestreamController::start::failed", e)
        }
    }

    override suspend fun stop() {
        DyteLogger.info("DyteLiveStream::stop::")
        // Mirrors start(): Ending first, Errored on failure, and _state is not changed here.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamEnding)
        try {
            controllerContainer.apiClient.stopLiveStream()
        }catch (e:Exception){
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamErrored)
            DyteLogger.error("LivestreamController::stop::failed", e)
        }
    }

    private val socketEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // A null payload drops the event for all four types, including STOPPED and ERRORED,
            // which never read it.
            if(payload == null){
                DyteLogger.warn("DyteLiveStream::socketEvent $event::received payload is null")
                return
            }
            when(event){
                SocketServiceUtils.RoomEvent.STARTED.id ->{
                    DyteLogger.info("DyteLiveStream::onEvent::Started")
                    // Starting and then Started are both emitted, so listeners see the pair even
                    // if start() already emitted Starting.
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarting)
                    _state = LiveStreamState.STARTED
                    val payloadData = LiveStreamingEvent.ADAPTER.decode(payload)
                    _liveStreamUrl = payloadData.playback_url
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarted)
                }
                SocketServiceUtils.RoomEvent.STOPPED.id ->{
                    DyteLogger.info("DyteLiveStream::onEvent::Stopped")
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamEnding)
                    // _liveStreamUrl keeps its last value after the stream stops.
                    _state = LiveStreamState.STOPPED
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamEnded)
                }
                SocketServiceUtils.RoomEvent.ERRORED.id ->{
                    DyteLogger.info("DyteLiveStream::onEvent::Errored")
                    _state = LiveStreamState.ERRORED
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamErrored)
                }
                SocketServiceUtils.RoomEvent.ROOM_PEER_COUNT.id ->{
                    DyteLogger.info("DyteLiveStream::onEvent::Room_Peer_Count")
                    val payloadData = RoomPeerCountResponse.ADAPTER.decode(payload)
                    // The decoded count replaces the stored value and is also passed inside the
                    // update event.
                    _viewerCount = payloadData.count.toInt()
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnViewerCountUpdated(_viewerCount))
                }
            }
        }

    }

}
