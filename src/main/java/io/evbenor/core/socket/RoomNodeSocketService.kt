package io.evbenor.core.socket

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.SocketErrorCode
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.socketio.Logger
import io.evbenor.socketio.engine.asString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class RoomNodeSocketService(val controllerContainer: IControllerContainer) :
  ControllerScopeProvider(), IRoomNodeSocketService {
  /**
   * `socket` and `roomNodeUrl` are lateinit, so `init` must run before `connect`, any send method
   * or `refreshUrl`. Otherwise these calls throw `UninitializedPropertyAccessException`.
   */
  private lateinit var socket: Socket
  private lateinit var roomNodeUrl: String
  /**
   * Set only by a `WEB_SOCKET_KICKED` message and never cleared in this class. Once it is true,
   * every later inbound simple message is dropped before it is parsed.
   */
  private var isKicked = false
  /**
   * Set by `EVENT_RECONNECT` and cleared by the next `EVENT_CONNECT`, which first reports it as
   * the reconnect flag of the "connect" state change.
   */
  private var isSocketInReconnectState = false
  /**
   * A dedicated thread used only for inbound message handling, separate from `serialScope` which
   * outbound calls and listener changes use. Coroutines launched here run one at a time on that
   * single thread.
   */
  private var socketSerialScope: CoroutineScope = CoroutineScope(newSingleThreadContext("SocketSerialScope"))

  /** Held while a message is handled, so a later message cannot pass one whose handler suspends. */
  private val messageMutex = Mutex()

  internal val socketEventManager = SocketEventManager()

  /**
   * Runs on `serialScope`. The same peer id, meeting id and auth token go both into the URL query
   * and into the `SocketOptions` params. The URL query carries the meeting id URL-encoded, while
   * the params carry it raw.
   */
  suspend fun init(meetingSessionData: MeetingSessionInfo) {
    DyteLogger.info("RoomNodeSocketService::init::")
    withContext(serialScope.coroutineContext) {
      controllerContainer.metaController.meetingTitle = meetingSessionData.title
      roomNodeUrl = meetingSessionData.roomNodeLink
      val roomNodeLink =
        getRoomSocketLinkQueryParams(
          roomNodeUrl,
          controllerContainer.metaController.peerId,
          controllerContainer.metaController.meetingId,
          controllerContainer.metaController.authToken
        )
      val params = hashMapOf(
        "roomURL" to controllerContainer.metaController.meetingId,
        "peerId" to controllerContainer.metaController.peerId,
        "authToken" to controllerContainer.metaController.authToken,
        "version" to "0.5.0",
      )
      // `createSocket` already assigns `socket` before it registers the handlers, so this
      // assignment stores the same instance again.
      socket = createSocket(roomNodeLink, params)
      Logger.setExternalLogger(ExternalLoggerAdapter())
    }
  }

  /**
   * Opens the socket only when it is not already connected, so repeated calls are harmless. It
   * runs on `serialScope`, so it is ordered with the other calls made there.
   */
  @Suppress("ReturnCount")
  override suspend fun connect() {
    withContext(serialScope.coroutineContext) {
      if (socket.isConnected()) return@withContext
      // This will trigger Socket Connected if socket is not connected
      socket.connect()
    }
  }

  /**
   * Wraps the call as {"type": ..., "payload": ...} and emits it with an ack. A null ack is thrown
   * as an exception. Any other string is returned as-is, including a "NO ACK" reply, which only
   * `sendPacket` treats as a timeout.
   */
  override suspend fun sendMessage(
    outboundMeetingEventType: OutboundMeetingEventType,
    payload: JsonElement?,
  ): String {
    DyteLogger.info("RoomNodeSocketService::sendMessage::${outboundMeetingEventType.type}")
    val response = withContext(serialScope.coroutineContext) {
      val eventData = createEventData(outboundMeetingEventType, payload).toString()
      socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData) as String?
        ?: throw Exception("Room node response for ${outboundMeetingEventType.type} is null")
    }
    DyteLogger.info("RoomNodeSocketService::sendMessage::response_for_${outboundMeetingEventType.type}::$response")
    return response
  }

  /**
   * The cast to `T` is unchecked, so a wrong `T` does not fail here. The `ClassCastException`
   * appears only where the caller uses the value as `T`.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun <T> sendMessageParsed(
    outboundMeetingEventType: OutboundMeetingEventType,
    payload: JsonElement?,
  ): T {
    DyteLogger.info("RoomNodeSocketService::sendMessageParsed::${outboundMeetingEventType.type}")
    val resp = sendMessage(outboundMeetingEventType, payload)
    val parsed = controllerContainer.socketMessageResponseParser.parseResponse(resp)
    DyteLogger.info("RoomNodeSocketService::sendMessageParsed::response_for_${outboundMeetingEventType.type}")
    return parsed.payload as T
  }

  /**
   * Reports problems as `Result.Failure` values instead of throwing. A null ack becomes
   * `Get_Socket_Response_Is_Null`, the literal "NO ACK" becomes `Get_Socket_Response_Timeout`, and
   * any other string becomes `Success`.
   */
  @SuppressWarnings("TooGenericExceptionCaught")
  override suspend fun sendPacket(
    outboundMeetingEventType: OutboundMeetingEventType,
    payload: JsonElement?,
  ): Result<String, DyteError> {
    DyteLogger.info("RoomNodeSocketService::sendPacket::${outboundMeetingEventType.type}")
    return withContext(serialScope.coroutineContext) {
      val eventData = createEventData(outboundMeetingEventType, payload).toString()
      val response =
        socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData) as String?
          ?: return@withContext Result.Failure(
            DyteError(
              SocketErrorCode.Get_Socket_Response_Is_Null,
              "Expected response from server is Null"
            )
          )

      if (response == "NO ACK") {
        return@withContext Result.Failure(
          DyteError(
            SocketErrorCode.Get_Socket_Response_Timeout,
            "Server is not responding in within given time limit"
          )
        )
      }

      return@withContext Result.Success(response)
    }
  }

  /**
   * Returns as soon as the emit is launched, without waiting for it. An exception thrown inside
   * the launched coroutine is not delivered to the caller.
   */
  override suspend fun sendMessageAsync(
    outboundMeetingEventType: OutboundMeetingEventType,
    payload: JsonElement?,
  ) {
    serialScope.launch {
      val eventData = createEventData(outboundMeetingEventType, payload).toString()
      socket.emitAsync(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData)
    }
  }

  /**
   * Sends `payload` exactly as given, without the type/payload wrapping that `createEventData`
   * adds for the other send methods.
   */
  override suspend fun sendMessageSyncGeneric(payload: JsonObject): String {
    return withContext(serialScope.coroutineContext) {
      val response = (socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, payload.toString()) as String?)
        ?: throw Exception("Room node response is null")
      return@withContext response
    }
  }

  /**
   * The change is queued on `serialScope` and applied after this call returns, so a listener may
   * miss connection events that arrive before the launched coroutine runs.
   */
  override fun addConnectionListener(listener: SocketConnectionEventListener) {
    serialScope.launch {
      socketEventManager.addConnectionEventListener(listener)
    }
  }

  override fun removeConnectionListener(listener: SocketConnectionEventListener) {
    serialScope.launch {
      socketEventManager.removeConnectionEventListener(listener)
    }
  }

  /**
   * The listener is registered asynchronously, the same way as connection listeners. It receives
   * every parsed inbound message of `event` before the internal `handleEvent` processing runs.
   */
  override fun addMessageEventListener(
    event: InboundMeetingEventType,
    listener: SocketMessageEventListener,
  ) {
    serialScope.launch {
      socketEventManager.addMessageEventListener(event, listener)
    }
  }

  override fun removeMessageEventListener(
    event: InboundMeetingEventType,
    listener: SocketMessageEventListener,
  ) {
    serialScope.launch {
      socketEventManager.removeMessageEventListener(event, listener)
    }
  }

  /**
   * Runs immediately rather than on `serialScope`. An add or remove still queued there can
   * therefore take effect after this clear.
   */
  override fun clear() {
    socketEventManager.clear()
  }

  /**
   * Builds a new URL and socket for a different peer id, reusing the stored `roomNodeUrl` from
   * `init`. Unlike `init`, the params add "EIO" = "4". The new socket is not opened here, so
   * `connect` is needed afterwards.
   */
  override fun refreshUrl(peerId: String) {
    val roomNodeLink =
      getRoomSocketLinkQueryParams(
        roomNodeUrl,
        peerId,
        controllerContainer.metaController.meetingId,
        controllerContainer.metaController.authToken
      )
    val params = hashMapOf(
      "roomURL" to controllerContainer.metaController.meetingId,
      "peerId" to peerId,
      "authToken" to controllerContainer.metaController.authToken,
      "version" to "0.5.0",
      "EIO" to "4",
    )
    socket = createSocket(roomNodeLink, params)
  }

  /**
   * The `isInitialized` check makes this a no-op when `init` has never run.
   */
  override fun disconnect() {
    if (this::socket.isInitialized) {
      socket.disconnect()
    }
  }

  private fun handleKicked() {
    isKicked = true
  }

  /**
   * Acts only when `sfuUtils` implements `IDyteMediaSoupUtils`; any other implementation ignores
   * the close.
   */
  @Suppress("UnsafeCallOnNullableType")
  private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
    (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handleCloseConsumer(payloadModel)
  }

  /**
   * Notifies `mediaSoupController` first, then passes the message's ack callback `onDone`, wrapped
   * in `NewConsumerCallback`, to `sfuUtils`. If `sfuUtils` is not `IDyteMediaSoupUtils`, `onDone`
   * is never handed on here.
   */
  private fun handleNewConsumer(
    webSocketConsumerModel: WebSocketConsumerModel,
    onDone: ((Any?) -> Unit)?,
  ) {
    controllerContainer.mediaSoupController.onNewConsumer(webSocketConsumerModel)
    @Suppress("UnsafeCallOnNullableType")
    (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)
      ?.handleNewConsumer(
        webSocketConsumerModel,
        NewConsumerCallback(onDone)
      )
  }

  /**
   * The casts assume the payload type matches the event. A null or mismatched payload throws, and
   * the caller's try/catch logs it. Other event types reach only the listeners.
   */
  private fun handleEvent(
    inboundMeetingEventType: InboundMeetingEventType,
    payloadModel: BasePayloadModel?,
    onDone: ((Any?) -> Unit)?,
  ) {
    when (inboundMeetingEventType) {
      InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> {
        handleNewConsumer(
          payloadModel as WebSocketConsumerModel,
          onDone,
        )
      }

      InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> {
        handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
      }

      InboundMeetingEventType.WEB_SOCKET_KICKED -> {
        handleKicked()
      }

      else -> {}
    }
  }

  /**
   * Registers all lifecycle and message handlers on the new socket before returning it. Nothing
   * here connects the socket.
   */
  private fun createSocket(roomNodeLink: String, params: Map<String, String>): Socket {
    socket = Socket(roomNodeLink, SocketOptions(params))

    with(socket.socketIo) {
      on(EVENT_CONNECT) {
        controllerContainer.eventController.triggerEvent(
          DyteEventType.OnMeetingStateChanged("connect", isSocketInReconnectState)
        )
        if (isSocketInReconnectState) {
          DyteLogger.info("SocketController | Socket Reconnected")
          isSocketInReconnectState = false
        } else {
          DyteLogger.info("SocketController | Socket Connected")
        }
        socketEventManager.submitConnectionEvent(SocketConnectionEvent.Connected)
      }

      // The reason is cast to `String`, and every disconnect is reported with the fixed code 1000.
      on(EVENT_DISCONNECT) { reason ->
        DyteLogger.info("SocketController | Socket Disconnected")
        controllerContainer.eventController.triggerEvent(
          DyteEventType.OnMeetingStateChanged("disconnect")
        )
        socketEventManager.submitConnectionEvent(
          SocketConnectionEvent.Disconnected(
            1000,
            reason as String
          )
        )
      }

      // A non-`Exception` error payload falls back to the message "Socket error". Errors raise
      // only a state-change event and submit no connection event.
      on(EVENT_ERROR) { error ->
        val e = error as? Exception
        val message = e?.message ?: "Socket error"
        DyteLogger.info("SocketController | Socket Connection error -> $message")

        controllerContainer.eventController.triggerEvent(
          DyteEventType.OnMeetingStateChanged("error")
        )
      }

      // Reconnect handlers are registered on `io` rather than on `socketIo` itself. A reconnect
      // marks the state, so the next `EVENT_CONNECT` is logged as a reconnection.
      io.on(EVENT_RECONNECT) {
        DyteLogger.info("SocketController | Socket Reconnecting")
        isSocketInReconnectState = true
        controllerContainer.eventController.triggerEvent(
          DyteEventType.OnMeetingStateChanged(
            "reconnect"
          )
        )
        socketEventManager.submitConnectionEvent(SocketConnectionEvent.Reconnected)
      }

      // The attempt count is cast to `Int` and reported to listeners as
      // `ReconnectionAttemptFailed` with that count.
      io.on(EVENT_RECONNECT_ATTEMPT) { reconnectionAttempt ->
        DyteLogger.info("SocketController | Socket Reconnection attempt -> $reconnectionAttempt")

        controllerContainer.eventController.triggerEvent(
          DyteEventType.OnMeetingStateChanged(
            "reconnect_attempt"
          )
        )
        socketEventManager.submitConnectionEvent(
          SocketConnectionEvent.ReconnectionAttemptFailed(
            reconnectionAttempt as Int
          )
        )
      }

      on(EVENT_PING) {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("ping"))
      }

      on(EVENT_PONG) {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("pong"))
      }

      on(EVENT_MESSAGE) {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("message"))
      }

      // The kick check runs when the message arrives, before launching. Messages already queued
      // when the kick is processed are still handled.
      onEvent("event://server-simple-message") { response, onDone ->
        if (isKicked) return@onEvent
        // Parsing and dispatch run on a dedicated single-thread scope under messageMutex, so
        // messages are handled one at a time in arrival order. Any exception from parsing or
        // handling is logged, so a single bad message does not stop later ones.
        socketSerialScope.launch { messageMutex.withLock {
          try {
            // Only the first argument is read. If `asString` gives null the message is skipped
            // silently, and an empty argument list throws `NoSuchElementException`, which is
            // logged below.
            asString(response.first())?.let {
              val parsedResponse = controllerContainer.socketMessageResponseParser.parseResponse(it)
              DyteLogger.info(parsedResponse.eventType.name)
              // Listeners see each message before `handleEvent` runs its consumer or kick
              // handling.
              socketEventManager.submitMessageEvent(parsedResponse)

              handleEvent(
                parsedResponse.eventType,
                parsedResponse.payload,
                onDone,
              )
            }
          } catch (e: Exception) {
            DyteLogger.error("RoomNodeSocketService::message handling failed", e)
          }
        } }
      }
    }
    return socket
  }

  /**
   * For a type "x" and payload {"a":1} this gives {"type":"x","payload":{"a":1}}. A null type or
   * null payload omits that key, so both null yields {}.
   */
  private fun createEventData(type: OutboundMeetingEventType?, payload: JsonElement?): JsonObject {
    val mapper = HashMap<String, JsonElement>()
    type?.type?.let { mapper["type"] = JsonPrimitive(it) }
    payload?.let { mapper["payload"] = it }
    return JsonObject(mapper)
  }

  /**
   * Only the meeting name is URL-encoded; the peer id and token are appended raw. `HashMap` does
   * not keep insertion order, so the query parameter order is unspecified.
   */
  private fun getRoomSocketLinkQueryParams(
    roomNodeLink: String,
    peerId: String,
    meetingName: String,
    authToken: String,
  ): String {
    val params =
      hashMapOf(
        "roomURL" to controllerContainer.platformUtilsProvider.platformUtils.getUrlEncodedString(
          meetingName
        ),
        "peerId" to peerId,
        "authToken" to authToken,
        "version" to "0.5.0",
      )
    val map: HashMap<String, String> = HashMap()
    params.entries.forEach { map[it.key] = it.value }

    val urlBuilder = StringBuilder(roomNodeLink)
    // The map always holds four entries, so this branch always runs. "&" is appended after indices
    // 0, 1 and 2 only, giving three separators and no trailing one.
    if (map.isNotEmpty()) {
      urlBuilder.append("?")
      map.keys.forEachIndexed { idx, key ->
        urlBuilder.apply {
          append(key).append("=").append(map[key])
          if (idx < map.keys.size - 1) {
            append("&")
          }
        }
      }
    }
    return urlBuilder.toString()
  }
}
