/*
 * Wraps a Sockrates websocket client for one room connection. It builds the wss URL from the
 * domain, peer, room and token, and routes inbound messages to listeners registered per event
 * number. Connection-state changes go to a separate set of listeners. connect hands the client a
 * listener object whose callbacks feed notifyEventSubscribers and notifyConnectionStateListeners.
 * send and requestResponse run on workContext and fill in a peerId-based message id when none is
 * given. refreshUrl swaps in a new, unconnected client, so connect has to run again after it.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.sockrates.client.RequestResponseFailureReason
import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesConfiguration
import io.evbenor.sockrates.client.SockratesResult
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import io.evbenor.sockrates.client.logger.ExternalLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import message.v1.SocketMessage

internal class SockratesSocketService(
    baseDomain: String,
    peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val useHive: Boolean,
    private val workContext: CoroutineDispatcher = Dispatchers.Default
) : ISockratesSocketService {

    /**
     * Kept as a mutable copy of the constructor parameter so refreshUrl can replace it; generated
     * message ids always use the current value.
     */
    private var peerId: String = peerId

    /**
     * Event number to listener set; being a set, subscribing the same listener twice for one event
     * keeps a single entry.
     */
    private val activeEventListeners = hashMapOf<Int, MutableSet<SocketServiceEventListener>>()

    private val connectionStateListeners = mutableSetOf<SocketServiceConnectionStateListener>()

    /**
     * For base domain "example.com" this is "socket-edge.example.com"; computed once and reused by
     * refreshUrl.
     */
    private val socketEdgeDomain: String = getSocketEdgeDomain(baseDomain)

    /**
     * The URL always carries ping=true, matching the shouldPingPong=true configuration passed to
     * the client.
     */
    private var url = createSocketServiceUrl(socketEdgeDomain, peerId, roomName, authToken, useHive, true)
    /**
     * The client is created here but opens no connection until connect is called.
     */
    private var wsClient = Sockrates(url, Logger, SockratesConfiguration(shouldPingPong = true))

    override suspend fun connect() {
        DyteLogger.info("SockratesSocketService::connect::")
        withContext(workContext) {
            val result = wsClient.connect(object : SockratesWSListener {
                override fun onMessage(message: SocketMessage) {
                    notifyEventSubscribers(message)
                }

                override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                    notifyConnectionStateListeners(newState)
                }
            })
            // A failed connect is only logged; the method returns normally either way, so callers
            // learn the state through connection-state listeners.
            when (result) {
                is SockratesResult.Failure<*> -> {
                    DyteLogger.error("SocketService::connect::failed ${result.reason}")
                }
                is SockratesResult.Success -> {
                    DyteLogger.info("SocketService::connect::success")
                }
            }
        }
    }

    override suspend fun disconnect() {
        DyteLogger.info("SockratesSocketService::disconnect::")
        withContext(workContext) {
            wsClient.disconnect()
        }
    }

    /**
     * Removes all listeners and clears the client without replacing it, so subscribers must be
     * added again before events are delivered.
     */
    override fun clear() {
        DyteLogger.info("SockratesSocketService::clear::")
        activeEventListeners.clear()
        connectionStateListeners.clear()
        wsClient.clear()
    }

    override suspend fun send(event: Int, payload: ByteArray?, messageId: String?) {
        DyteLogger.info("SockratesSocketService::send::$event")
        withContext(workContext) {
            // With peerId "p1", a generated id looks like "p1-k3z0a".
            val messageIdForEvent = messageId ?: generateMessageId(peerId)
            // Send failures are logged, not thrown, so the caller gets no signal from this method.
            when (val result = wsClient.send(event, messageIdForEvent, payload)) {
                is SockratesResult.Failure<*> -> {
                    DyteLogger.error("SocketService::send event $event::failed ${result.reason}")
                }
                is SockratesResult.Success -> {
                    DyteLogger.info("SocketService::send event $event::success")
                }
            }
        }
    }

    override suspend fun requestResponse(event: Int, payload: ByteArray?, messageId: String?): ByteArray? {
        DyteLogger.info("SockratesSocketService::requestResponse::$event")
        return withContext(workContext) {
            val messageIdForEvent = messageId ?: generateMessageId(peerId)
            when (val result = wsClient.requestResponse(event, messageIdForEvent, payload)) {
                is SockratesResult.Success -> {
                    DyteLogger.info("SocketService::requestResponse event $event::success")
                    // Null here means the response carried no payload.
                    result.value.payload?.toByteArray()
                }
                is SockratesResult.Failure<*> -> {
                    val reason = result.reason as RequestResponseFailureReason
                    DyteLogger.error("SocketService::requestResponse event $event::failure $reason")

                    // Only a timeout throws; not-connected and other failures return null, so
                    // callers cannot tell them apart from a response with no payload.
                    when (reason) {
                        is RequestResponseFailureReason.ResponseTimeout -> {
                            throw ResponseTimeoutException(
                                "SocketService response timeout after ${reason.timeoutInMillis}ms"
                            )
                        }
                        is RequestResponseFailureReason.SocketNotConnected -> null
                        is RequestResponseFailureReason.Other -> null
                    }
                }
            }
        }
    }

    /**
     * The first subscription for an event creates its set; later ones add to it.
     */
    override fun subscribe(event: Int, listener: SocketServiceEventListener) {
        val existingEventListeners = activeEventListeners[event]
        if (existingEventListeners == null) {
            val newEventListenersSet = mutableSetOf<SocketServiceEventListener>()
            newEventListenersSet.add(listener)
            activeEventListeners[event] = newEventListenersSet
        } else {
            existingEventListeners.add(listener)
        }
    }

    override fun unsubscribe(event: Int, listener: SocketServiceEventListener) {
        // The possibly empty set stays in the map; notifyEventSubscribers treats an empty set as
        // no listeners.
        activeEventListeners[event]?.remove(listener)
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.add(listener)
    }

    override fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.remove(listener)
    }

    /**
     * The old client is neither disconnected nor cleared here, and the new one has no message
     * listener until connect is called; registered subscribers are kept.
     */
    override fun refreshUrl(peerId: String) {
        DyteLogger.info("SockratesSocketService::refreshUrl::$peerId")

        this.peerId = peerId
        url = createSocketServiceUrl(socketEdgeDomain = socketEdgeDomain, peerId = peerId, roomName = roomName, authToken = authToken, useHive = useHive, shouldPingPong = true)
        wsClient = Sockrates(url, Logger, SockratesConfiguration(shouldPingPong = true))
    }

    internal fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // Fast exit when nothing at all is subscribed.
        if (activeEventListeners.isEmpty()) {
            return
        }

        // Messages whose event number has no listeners are dropped silently.
        val eventListeners = activeEventListeners[socketMessage.event]
        if (eventListeners.isNullOrEmpty()) {
            return
        }

        // Each listener receives the event number, message id and payload bytes, or null when the
        // message has no payload.
        eventListeners.forEach { listener ->
            listener.onEvent(
                socketMessage.event,
                socketMessage.id,
                socketMessage.payload?.toByteArray()
            )
        }
    }

    internal fun notifyConnectionStateListeners(connectionState: WebSocketConnectionState) {
        // Called from the client's callback; listeners run on whatever thread the client delivers
        // on, not on workContext.
        connectionStateListeners.forEach {
            it.onConnectionStateChanged(connectionState)
        }
    }

    companion object {
        /**
         * 36 symbols: digits and lowercase letters.
         */
        private val characterSet: CharArray = charArrayOf(
            '0','1','2','3','4','5','6','7','8','9',
            'a','b','c','d','e','f','g','h','i','j',
            'k','l','m','n','o','p','q','r','s','t',
            'u','v','w','x','y','z'
        )

        private fun createSocketServiceUrl(
            socketEdgeDomain: String,
            peerId: String,
            roomName: String,
            authToken: String,
            useHive: Boolean,
            shouldPingPong: Boolean,
        ): String = "wss://$socketEdgeDomain/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken&useMediaV2=$useHive&ping=$shouldPingPong"

        /**
         * Suffix is always five characters, giving 36^5 possible suffixes per peer.
         */
        private fun generateMessageId(peerId: String): String {
            val randomSuffix = generateRandomString(5)
            return "$peerId-$randomSuffix"
        }

        private fun generateRandomString(
            idLength: Int = 5
        ): String {
            val idBuilder = StringBuilder()
            var randomIndex = 0
            // Each character is drawn independently and uniformly from characterSet using the
            // default kotlin.random source.
            repeat(idLength) {
                randomIndex = Random.nextInt(characterSet.size)
                idBuilder.append(characterSet[randomIndex])
            }
            return idBuilder.toString()
        }

        private fun getSocketEdgeDomain(baseDomain: String) = "socket-edge.$baseDomain"
    }

    /**
     * Adapts the client's logging interface to DyteLogger, one level for one level.
     */
    private object Logger : ExternalLogger {
        override fun debug(message: String) {
            DyteLogger.debug(message)
        }

        override fun error(message: String) {
            DyteLogger.error(message)
        }

        override fun info(message: String) {
            DyteLogger.info(message)
        }

        override fun warn(message: String) {
            DyteLogger.warn(message)
        }
    }
}
