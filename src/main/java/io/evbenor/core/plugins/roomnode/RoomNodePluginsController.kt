/*
 * Connects the shared plugin controller logic to a room-node socket connection. On construction it
 * registers one listener for four inbound plugin event types and hands each event to a coroutine
 * on the given scope. That coroutine routes enable and disable events into the local active-plugin
 * map, and passes data events on to the plugin named in the payload. Outbound, it forwards plugin
 * messages, asks the room node to add or remove a plugin and reports the reply as a Result, and
 * rebuilds local plugin state from a room-state snapshot. The join listener added at construction
 * is removed in onCleared before the parent clears.
 */
package io.evbenor.core.plugins.roomnode

import io.evbenor.core.Result
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.plugins.PluginMessage
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.PluginsInternalRoomJoinListenerStore
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * json is used only to decode the add and remove replies; the room-state reply goes through
 * socketIoMessageResponseParser instead.
 */
internal class RoomNodePluginsController(
    private val json: Json,
    private val roomNodeSocket: IRoomNodeSocketService,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser,
    private val selfParticipantId: String,
    scope: CoroutineScope,
    selfPluginsPermissions: PluginPermissions,
    pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
    eventController: IEventController,
    plugins: List<DytePlugin>,
) : PluginsController(
    scope,
    selfPluginsPermissions,
    pluginsInternalRoomJoinListenerStore,
    eventController,
    plugins
) {
    /**
     * One listener instance is registered for all four plugin event types, so onPluginSocketEvent
     * must branch on the event's type rather than on which registration fired.
     */
    private val pluginSocketMessageEventListener: SocketMessageEventListener

    init {
        // socket plugin events are handled on the controller's scope
        pluginSocketMessageEventListener = object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                // launch returns at once, so the socket's delivery does not wait for the plugin to
                // be enabled or for the message to be submitted.
                scope.launch {
                    onPluginSocketEvent(event)
                }
            }
        }
        addPluginSocketMessageListeners()
        // Registers this controller with the join listener store; onCleared removes it again.
        pluginsInternalRoomJoinListenerStore.addListener(this)
    }

    private fun addPluginSocketMessageListeners() {
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
            pluginSocketMessageEventListener
        )
    }

    // region Overrides

    override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) {
        withContext(scope.coroutineContext) {
            // Matches the plugin message's type string against each outbound event's type field; a
            // message whose type matches none is dropped silently and nothing is sent.
            val eventType = OutboundMeetingEventType.values().firstOrNull { it.type == pluginMessage.type }
                ?: return@withContext
            // The message is wrapped as {id, payload} so the room node knows which plugin it
            // belongs to.
            val socketPayload = buildJsonObject {
                put("id", pluginId)
                put("payload", pluginMessage.payload)
            }
            roomNodeSocket.sendMessage(eventType, socketPayload)
        }
    }

    override suspend fun loadActivePlugins() {
        DyteLogger.info("DytePlugin::loadActivePlugins::")
        val response = roomNodeSocket.sendMessage(
            OutboundMeetingEventType.GET_ROOM_STATE,
            null
        )

        val parsedSocketResponse = socketIoMessageResponseParser.parseResponse(response)
        // The parsed reply is cast straight to the room-state model; any other payload type throws
        // ClassCastException out of this method.
        val payload = parsedSocketResponse.payload as WebSocketRoomStateModel

        val remotePlugins = payload.roomState.plugins
        val remoteActivePluginIds = remotePlugins.map { it.id }.toSet()
        // disable the local plugins that are not active on the room (anymore)
        val localActivePluginIds = _activePlugins.keys
        localActivePluginIds.forEach { localActivePluginId ->
            if (!remoteActivePluginIds.contains(localActivePluginId)) {
                disablePluginLocallyAndNotify(localActivePluginId)
            }
        }
        // enable the plugins active on the room
        remotePlugins.forEach { remotePlugin ->
            enablePluginLocallyAndNotify(
                pluginId = remotePlugin.id,
                enabledBy = remotePlugin.enabledBy ?: ""
            )
        }
    }

    override suspend fun addPlugin(
        pluginId: String,
        staggered: Boolean
    ): Result<Unit, Exception> {
        DyteLogger.info("DytePlugin::addPlugin::")
        val activatePluginPayload = buildJsonObject {
            put("id", pluginId)
            put("staggered", staggered)
        }

        // A socket failure returns at once as a Failure holding that exception, and no decoding is
        // attempted.
        val response = try {
            roomNodeSocket.sendMessage(
                OutboundMeetingEventType.ADD_ROOM_PLUGIN,
                activatePluginPayload
            )
        } catch (e: Exception) {
            logger.error("DytePlugin::addPlugin::socket error", e)
            return Result.Failure(e)
        }

        // A malformed reply also becomes a Failure, so callers get one Result type for transport,
        // format and refusal errors alike.
        val parsedResponse = try {
            json.decodeFromString(
                RoomNodeSocketResponse.serializer(),
                response
            )
        } catch (e: Exception) {
            logger.error("DytePlugin::addPlugin::response parse error", e)
            return Result.Failure(e)
        }

        // Only isSuccess decides the outcome; a refusal carries a new Exception with no cause
        // attached.
        return if (parsedResponse.isSuccess) {
            logger.info("DytePlugin::addPlugin::success")
            Result.Success(Unit)
        } else {
            logger.error("DytePlugin::addPlugin::err response")
            Result.Failure(Exception("the room node refused addPlugin"))
        }
    }

    /**
     * Follows the same three steps as addPlugin: send REMOVE_ROOM_PLUGIN with only the id, map
     * socket or decode errors to a Failure, then check isSuccess.
     */
    override suspend fun removePlugin(pluginId: String): Result<Unit, Exception> {
        logger.error("DytePlugin::removePlugin::")
        val deactivatePluginPayload = buildJsonObject {
            put("id", pluginId)
        }

        val response = try {
            roomNodeSocket.sendMessage(
                OutboundMeetingEventType.REMOVE_ROOM_PLUGIN,
                deactivatePluginPayload
            )
        } catch (e: Exception) {
            logger.error("DytePlugin::removePlugin::socket error", e)
            return Result.Failure(e)
        }

        val parsedResponse = try {
            json.decodeFromString(
                RoomNodeSocketResponse.serializer(),
                response
            )
        } catch (e: Exception) {
            logger.error("DytePlugin::removePlugin::response parse error", e)
            return Result.Failure(e)
        }

        return if (parsedResponse.isSuccess) {
            logger.info("DytePlugin::removePlugin::success")
            Result.Success(Unit)
        } else {
            logger.error("DytePlugin::removePlugin::err response")
            Result.Failure(Exception("the room node refused removePlugin"))
        }
    }

    override suspend fun onCleared() {
        // The store listener is removed before the parent's cleanup runs.
        pluginsInternalRoomJoinListenerStore.removeListener()
        super.onCleared()
    }

    // endregion

    // region PluginSocketMessageEventListener Callbacks

    private suspend fun onPluginSocketEvent(event: InboundMeetingEvent) {
        // Each payload cast assumes the event type always carries its matching model. DATA and
        // EVENT share one handler and differ only in the type string passed on.
        when (event.eventType) {
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED ->
                onEnablePlugin(event.payload as WebSocketPluginEnabled)
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED ->
                onDisablePlugin(event.payload as WebSocketPluginDisabled)

            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT ->
                onPluginSocketMessage(
                    event.eventType.type,
                    event.payload as WebSocketPluginEvent
                )

            else -> {
                // no-op
            }
        }
    }

    private suspend fun onEnablePlugin(payload: WebSocketPluginEnabled) {
        DyteLogger.info("DytePlugin::onEnablePlugin::")
        // Enable events with a blank enabledBy are ignored and change no local state.
        if (payload.enabledBy.isBlank()) {
            return
        }

        val existingActivePlugin = _activePlugins[payload.id]
        // A plugin that is already active is not enabled again, so listeners are not notified
        // twice. Reads the model directly, as DytePlugin.isActive would wait on this scope's thread.
        if (existingActivePlugin?.pluginModel?.getActive() == true) {
            return
        }

        enablePluginLocallyAndNotify(
            pluginId = payload.id,
            enabledBy = payload.enabledBy
        )
    }

    private suspend fun onDisablePlugin(payload: WebSocketPluginDisabled) {
        DyteLogger.info("DytePlugin::onDisablePlugin::")
        // The disable is passed on unconditionally, with no check here that the plugin is
        // currently active.
        disablePluginLocallyAndNotify(payload.id)
    }

    private fun onPluginSocketMessage(type: String, payload: WebSocketPluginEvent) {
        DyteLogger.info("DytePlugin::onPluginSocketMessage::$type")
        // The plugin id is read from the id key of the inbound payload. If that key is absent the
        // event is dropped, and a non-primitive id makes jsonPrimitive throw.
        val pluginId = payload.payload["id"]?.jsonPrimitive?.content
            ?: return

        // The plugin receives {type, payload}, where type is the inbound event's type string and
        // payload is the whole inbound object, id included.
        val pluginPayload = buildJsonObject {
            put("type", type)
            put("payload", payload.payload)
        }

        submitEventToPlugin(pluginId, pluginPayload)
    }

    // endregion
}
