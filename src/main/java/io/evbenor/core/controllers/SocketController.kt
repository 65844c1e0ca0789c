/*
 * Tracks the meeting-room connection through two sockets, the room-node socket and the sockrates
 * socket service. It turns their state changes into listener events, media start and stop, and
 * rejoin actions. `init` picks one socket, by `useHive`, to drive the connected, reconnecting and
 * disconnected notifications, and hands every socket's state to the media handlers. Callbacks
 * registered in `init` are launched on one single-threaded scope, so they run one at a time.
 * Unexpected disconnects and platform connection changes all lead to
 * `reconnectSocketsWithNewPeerId`. `init` must run first, because it sets the lateinit fields.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import socket.room.JoinRoomRequest
import socket.room.Peer

internal class SocketController(private val controllerContainer: Controller) :
    EventEmitter<DyteConnectionEventListener>() {

    private lateinit var oldSocket: IRoomNodeSocketService
    private lateinit var newSocket: ISockratesSocketService
    private lateinit var internalEmitter: EventEmitter<InternalEvents>

    /**
     * Re-entry guard for `reconnectSocketsWithNewPeerId`; it is set when a rejoin starts and
     * cleared only by `onConnected`.
     */
    private var reconnectingToMeetingRoom = false

    /// If true - use hive server for establishing peer connections
    private var useHive = false

    /**
     * Becomes true after the first Connected event and then selects the reconnect variants of the
     * listener events.
     */
    private var prevConnected = false

    /**
     * Only the exact value 0 disables auto retry, so the default -1 counts as enabled.
     */
    private var retryingTimeIntervalInMillis: Long = -1L

    /**
     * Limits `onReconnectingToMeetingRoom` from `onConnecting` to once per outage; reset by
     * `onConnected`.
     */
    private var startRetrying: Boolean = false

    /**
     * Assigned only in `init`; its callback launches a full rejoin on `serialScope`.
     */
    private lateinit var platformConnectionNotif: PlatformConnectionChangeListener

    /**
     * All handlers launched here share one thread named after this instance's hash code, so the
     * flag fields are not mutated concurrently by these callbacks.
     */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalStdlibApi::class)
    private val serialScope = CoroutineScope(newSingleThreadContext("DyteScope${hashCode()}"))

    @OptIn(DelicateCoroutinesApi::class, ExperimentalStdlibApi::class)
    fun init(useHive: Boolean) {
        oldSocket = controllerContainer.roomNodeSocketService
        newSocket = controllerContainer.sockratesSocketService
        internalEmitter = controllerContainer.internalEventEmitter

        this.useHive = useHive
        this.prevConnected = false

        // Only one socket feeds the user-facing connection events; with hive it is the socket
        // service, otherwise the room-node socket.
        if (useHive) {
            DyteLogger.info("SocketController::init::its a hive meeting, we're gonna use socket service to detect connections/disconnections")
            newSocket.addConnectionStateListener {
                serialScope.launch { onNewSocketConnectionEvent(it) }
            }
        } else {
            DyteLogger.info("SocketController::init::its a room-node meeting, we're gonna use room-node socket to detect connections/disconnections")
            oldSocket.addConnectionListener {
                serialScope.launch { onOldSocketConnectionEvent(it) }
            }
        }

        // Media listeners go on both sockets regardless of mode; each handler branches on
        // `useHive` itself.
        newSocket.addConnectionStateListener {
            serialScope.launch { onNewSocketConnectionMediaEvent(it) }
        }
        oldSocket.addConnectionListener { serialScope.launch { onOldSocketConnectionMediaEvent(it) } }

        platformConnectionNotif = PlatformConnectionChangeListener(controllerContainer.platformUtilsProvider) {
            serialScope.launch { reconnectSocketsWithNewPeerId() }
        }
    }

    /**
     * Sends JOIN_ROOM over the socket service with the current peer id, display name and user id.
     * Any exception is logged and swallowed, so callers never see a failure.
     */
    suspend fun joinRoomSockratesSocketService() {
        val peerId = controllerContainer.metaController.peerId
        val displayName = controllerContainer.selfController.self.name
        val userId = controllerContainer.selfController.self.userId
        try {
            val v2RoomId =
                if (useHive) {
                    ""
                } else {
                    controllerContainer.getRoomUuid()
                }

            // The room id is stored on `metaController` first and then read back from there to
            // build the request.
            controllerContainer.metaController.roomUuid = v2RoomId

            val joinRoomRequest = JoinRoomRequest(
                Peer(peerId, userId, displayName),
                controllerContainer.metaController.roomUuid
            )

            newSocket.requestResponse(
                SocketServiceUtils.RoomEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(joinRoomRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("Controller::sendJoinRoomSocketService::failed", e)
        }
    }

    private fun isAutoRetryEnabled(): Boolean {
        return retryingTimeIntervalInMillis != 0L
    }

    /**
     * Clearing `reconnectingToMeetingRoom` here is what allows a later disconnect to start a new
     * rejoin.
     */
    private fun onConnected() {
        reconnectingToMeetingRoom = false
        startRetrying = false

        if (!prevConnected) {
            emitEvent { onConnectedToMeetingRoom() }
        } else {
            emitEvent { onReconnectedToMeetingRoom() }
        }

        prevConnected = true
    }

    /**
     * Before the first connection this reports connecting; afterwards it is treated as
     * reconnecting.
     */
    private fun onConnecting() {
        if (!prevConnected) {
            emitEvent { onConnectingToMeetingRoom() }
        } else {
            emitReconnectingIfNotEmittedBefore()
        }
    }

    /**
     * A failure after a successful connection is not reported by this method.
     */
    private fun onConnectFailed() {
        if (!prevConnected) {
            emitEvent { onMeetingRoomConnectionFailed() }
        }
    }

    /**
     * Emitted on every disconnect, whether or not a connection was ever made.
     */
    private fun onDisconnected() {
        emitEvent { onDisconnectedFromMeetingRoom() }
    }

    private fun emitReconnectingIfNotEmittedBefore() {
        // Example: once connected, a Connecting event sets `startRetrying` and emits once. A
        // second Connecting before the next Connected emits nothing.
        if (prevConnected && isAutoRetryEnabled() && !startRetrying) {
            startRetrying = true
            emitEvent { onReconnectingToMeetingRoom() }
        }
    }

    /**
     * Registered only in room-node mode; it maps socket states onto the shared handlers.
     */
    internal fun onOldSocketConnectionEvent(event: SocketConnectionEvent) {
        when (event) {
            is SocketConnectionEvent.Connected -> {
                DyteLogger.info("SocketController Connection::SocketIO Connected")
                onConnected()
            }

            is SocketConnectionEvent.Connecting -> {
                DyteLogger.info("SocketController Connection::SocketIO Connecting")
                onConnecting()
            }

            is SocketConnectionEvent.ConnectionFailed -> {
                DyteLogger.info("SocketController Connection::SocketIO ConnectionFailed")
                onConnectFailed()
            }

            is SocketConnectionEvent.Disconnected -> {
                DyteLogger.info("SocketController Connection::SocketIO Disconnected")
                onDisconnected()
            }
        }
    }

    /**
     * Registered only in hive mode; states other than the four listed are ignored.
     */
    internal fun onNewSocketConnectionEvent(state: WebSocketConnectionState) {
        DyteLogger.info("SocketController::${state}")
        when (state) {
            is WebSocketConnectionState.Connected -> {
                DyteLogger.info("SocketController Connection::SocketService Connected")
                onConnected()
            }

            is WebSocketConnectionState.Connecting -> {
                DyteLogger.info("SocketController Connection::SocketService Connecting")
                onConnecting()
            }


            is WebSocketConnectionState.ConnectFailed -> {
                DyteLogger.info("SocketController Connection::SocketService ConnectFailed")
                onConnectFailed()
            }

            is WebSocketConnectionState.Disconnected -> {
                DyteLogger.info("SocketController Connection::SocketService Disconnected")
                onDisconnected()
            }

            else -> Unit
        }
    }

    /**
     * Registered in both modes; it decides media start and rejoin for the room-node socket.
     */
    internal suspend fun onOldSocketConnectionMediaEvent(event: SocketConnectionEvent) {
        DyteLogger.info("SocketController::Old::${event}")

        when (event) {
            is SocketConnectionEvent.Connected -> {
                // With hive, media is connected from the socket service state instead
                if (!useHive) {
                    internalEmitter.emitEvent { connectMedia() }
                }
            }
            is SocketConnectionEvent.Disconnected -> {
                // Any disconnect not initiated by the client rejoins with a new peer id
                if (event.reason != "io client disconnect") {
                    reconnectSocketsWithNewPeerId()
                }
            }
            else -> Unit
        }
    }

    /**
     * In room-node mode, a socket-service connection re-sends JOIN_ROOM only when self has already
     * joined or is in the wait list. A connection before joining sends nothing from here.
     */
    internal suspend fun onNewSocketConnectionMediaEvent(state: WebSocketConnectionState) {
        DyteLogger.info("SocketController::New::${state}")

        when (state) {
            is WebSocketConnectionState.Connected -> {
                if (useHive){
                    internalEmitter.emitEvent { connectMedia() }
                } else {
                    val selfReconnectedOrWaiting = controllerContainer.selfController._roomJoined || controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING
                    if (selfReconnectedOrWaiting) {
                        joinRoomSockratesSocketService()
                    }
                }
            }
            is WebSocketConnectionState.Disconnected -> {
                // 1000 is the WebSocket normal-closure code; any other close code triggers a
                // rejoin with a new peer id.
                if (state.code != 1000) {
                    reconnectSocketsWithNewPeerId()
                }
            }
            else -> Unit
        }
    }

    /**
     * Runs in order: stop media, disconnect the sockets, get a new peer id, point the socket URLs
     * at it, update participant state, then reconnect. Because the guard clears only on Connected,
     * repeated triggers are ignored until a connection succeeds.
     */
    internal suspend fun reconnectSocketsWithNewPeerId() {
        DyteLogger.info("SocketController: reconnectSocketsWithNewPeerId ${reconnectingToMeetingRoom}")
        if (reconnectingToMeetingRoom) {
            DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }

        reconnectingToMeetingRoom = true

        // connection is going to be re-established
        // restart media
        internalEmitter.emitEvent { disconnectMedia() }
        if (!useHive) {
            oldSocket.disconnect()
        }
        newSocket.disconnect()

        // Read before `refreshPeerId` so the participant controller receives both the old and the
        // new id.
        val oldPeerId = controllerContainer.selfController.self.id
        val newPeerId = controllerContainer.metaController.refreshPeerId()

        DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId")

        if (!useHive) {
            oldSocket.refreshUrl(newPeerId)
        }

        newSocket.refreshUrl(newPeerId)
        controllerContainer.participantController.handleSelfPeerIdChange(oldPeerId, newPeerId)

        // Only room-node mode emits reconnecting directly here, right after its socket is told to
        // connect.
        if (!useHive) {
            oldSocket.connect()
            emitEvent { onReconnectingToMeetingRoom() }
        }

        newSocket.connect()
    }
}
