package io.evbenor.core.plugins.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Plugin requests and events over the socket service. Every payload is a UTF-8 JSON object
 * ([PluginSocketPayload], absent keys omitted), sent on the [PluginsSocketEvent] id with the
 * plugin page's `uuid` as message id when it gave one.
 *
 * Client to server (`send` unless noted):
 * - ADD_PLUGIN `{pluginId, staggered}`, REMOVE_PLUGIN `{pluginId}`;
 * - GET_ACTIVE_PLUGINS, a requestResponse with no payload, answered with
 *   `{plugins: [{pluginId, enabledBy}]}`;
 * - CUSTOM_PLUGIN_EVENT_TO_ROOM `{pluginId, data}`, CUSTOM_PLUGIN_EVENT_TO_PEERS
 *   `{pluginId, peerIds, data}`;
 * - ENABLE_/DISABLE_PLUGIN_FOR_ROOM `{pluginId}`, ENABLE_/DISABLE_PLUGIN_FOR_PEERS
 *   `{pluginId, peerIds}`;
 * - STORE_INSERT_KEYS `{pluginId, storeName, storeItems: [{key, payload}]}`,
 *   STORE_GET_KEYS and STORE_DELETE_KEYS `{pluginId, storeName, keys}`,
 *   STORE_DELETE `{pluginId, storeName}`.
 *
 * Server to client, on the same ids (a reply to the sender keeps its message id):
 * - ADD_PLUGIN `{pluginId, enabledBy}` and REMOVE_PLUGIN `{pluginId}`, to the whole room, sender
 *   included;
 * - ENABLE_PLUGIN_FOR_* `{pluginId, enabledBy}`, DISABLE_PLUGIN_FOR_* `{pluginId, disabledBy}`;
 * - CUSTOM_PLUGIN_EVENT_TO_* `{pluginId, data}`;
 * - STORE_INSERT_KEYS, STORE_GET_KEYS, STORE_DELETE_KEYS
 *   `{pluginId, storeName, storeItems: [{key, payload}]}`, STORE_DELETE `{pluginId, storeName}`.
 */
internal class PluginsSocketHandler(private val socketService: ISockratesSocketService) {

    /**
     * A store item: its key and its JSON value, which may be absent.
     */
    @Serializable
    data class PluginStoreKeyEntry(val key: String, val payload: JsonElement? = null)

    /**
     * A plugin active in the room and the participant who enabled it.
     */
    @Serializable
    data class ActivePlugin(@SerialName("pluginId") val id: String, val enabledBy: String)

    /**
     * The JSON object every plugin event carries; each event uses some of the keys.
     */
    @Serializable
    internal data class PluginSocketPayload(
        val pluginId: String? = null,
        val staggered: Boolean? = null,
        val enabledBy: String? = null,
        val disabledBy: String? = null,
        val peerIds: List<String>? = null,
        val data: JsonElement? = null,
        val storeName: String? = null,
        val storeItems: List<PluginStoreKeyEntry>? = null,
        val keys: List<String>? = null,
        val plugins: List<ActivePlugin>? = null,
    )

    /**
     * Subscribes while collected. A payload that is missing or does not decode is logged and
     * dropped.
     */
    fun listenToPluginSocketMessages(): Flow<PluginSocketMessage> = callbackFlow {
        /**
         * One listener serves every incoming id, and onEvent tells them apart by event.
         */
        val listener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                // The catch keeps a bad payload from throwing into the socket service's callback,
                // so it is only logged.
                try {
                    // trySend does not suspend, so the socket callback never waits on a slow
                    // collector.
                    trySend(toPluginSocketMessage(event, eventId, decode(payload)))
                } catch (e: Exception) {
                    DyteLogger.error("PluginsSocketHandler::onEvent::$event::${e.message}")
                }
            }
        }
        /**
         * Every id but GET_ACTIVE_PLUGINS shares this listener, so unsubscribe must pass the same
         * object.
         */
        INCOMING_EVENTS.forEach { socketService.subscribe(it.id, listener) }
        /**
         * Keeps the flow open until the collector cancels, then drops each subscription.
         */
        awaitClose { INCOMING_EVENTS.forEach { socketService.unsubscribe(it.id, listener) } }
    }

    /**
     * Sends no message id. The room-wide ADD_PLUGIN broadcast, which includes the sender, serves
     * as the reply.
     */
    suspend fun addPlugin(pluginId: String, staggered: Boolean) = send(
        PluginsSocketEvent.ADD_PLUGIN,
        PluginSocketPayload(pluginId = pluginId, staggered = staggered),
        null,
    )

    suspend fun removePlugin(pluginId: String) =
        send(PluginsSocketEvent.REMOVE_PLUGIN, PluginSocketPayload(pluginId = pluginId), null)

    /**
     * Throws when the server gives no answer.
     */
    suspend fun getActivePlugins(): List<ActivePlugin> {
        // The answer comes back here rather than through the subscribed listener, which is why
        // INCOMING_EVENTS leaves this id out.
        val response = socketService.requestResponse(PluginsSocketEvent.GET_ACTIVE_PLUGINS.id, null)
            ?: throw IllegalStateException("no response to GET_ACTIVE_PLUGINS")
        // A reply without plugins, e.g. `{}`, gives an empty list. A reply that is not valid JSON
        // throws.
        return decode(response).plugins ?: emptyList()
    }

    /**
     * messageId is the page's uuid, so the server's reply reaches the page carrying it.
     */
    suspend fun sendCustomPluginEventToRoom(pluginId: String, data: JsonElement, messageId: String?) =
        send(
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM,
            PluginSocketPayload(pluginId = pluginId, data = data),
            messageId,
        )

    suspend fun sendCustomPluginEventToPeers(
        pluginId: String,
        peerIds: List<String>,
        data: JsonElement,
        messageId: String?,
    ) = send(
        PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS,
        PluginSocketPayload(pluginId = pluginId, peerIds = peerIds, data = data),
        messageId,
    )

    suspend fun enablePluginForRoom(pluginId: String, messageId: String?) =
        send(PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM, PluginSocketPayload(pluginId = pluginId), messageId)

    suspend fun enablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?) =
        send(
            PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS,
            PluginSocketPayload(pluginId = pluginId, peerIds = peerIds),
            messageId,
        )

    suspend fun disablePluginForRoom(pluginId: String, messageId: String?) =
        send(PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM, PluginSocketPayload(pluginId = pluginId), messageId)

    suspend fun disablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?) =
        send(
            PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS,
            PluginSocketPayload(pluginId = pluginId, peerIds = peerIds),
            messageId,
        )

    suspend fun storeInsertKeys(
        pluginId: String,
        storeName: String,
        storeItems: List<PluginStoreKeyEntry>,
        messageId: String?,
    ) = send(
        PluginsSocketEvent.STORE_INSERT_KEYS,
        PluginSocketPayload(pluginId = pluginId, storeName = storeName, storeItems = storeItems),
        messageId,
    )

    suspend fun storeGetKeys(pluginId: String, storeName: String, keys: List<String>, messageId: String?) =
        send(
            PluginsSocketEvent.STORE_GET_KEYS,
            PluginSocketPayload(pluginId = pluginId, storeName = storeName, keys = keys),
            messageId,
        )

    suspend fun storeDeleteKeys(pluginId: String, storeName: String, keys: List<String>, messageId: String?) =
        send(
            PluginsSocketEvent.STORE_DELETE_KEYS,
            PluginSocketPayload(pluginId = pluginId, storeName = storeName, keys = keys),
            messageId,
        )

    suspend fun deleteStore(pluginId: String, storeName: String, messageId: String?) =
        send(
            PluginsSocketEvent.STORE_DELETE,
            PluginSocketPayload(pluginId = pluginId, storeName = storeName),
            messageId,
        )

    /**
     * encodeDefaults is off, so null fields are left out: removePlugin("p1") sends
     * {"pluginId":"p1"}.
     */
    private suspend fun send(event: PluginsSocketEvent, payload: PluginSocketPayload, messageId: String?) {
        // encodeToByteArray gives UTF-8, matching decodeToString on the incoming side.
        val bytes = json.encodeToString(PluginSocketPayload.serializer(), payload).encodeToByteArray()
        socketService.send(event.id, bytes, messageId)
    }

    private fun decode(payload: ByteArray?): PluginSocketPayload {
        // A null payload fails with IllegalArgumentException, which onEvent logs.
        requireNotNull(payload) { "payload is null" }
        // ignoreUnknownKeys lets the server add keys without breaking decoding, but a field of the
        // wrong type still throws.
        return json.decodeFromString(PluginSocketPayload.serializer(), payload.decodeToString())
    }

    /**
     * Throws IllegalArgumentException when a key the event needs is missing.
     */
    private fun toPluginSocketMessage(event: Int, id: String?, payload: PluginSocketPayload): PluginSocketMessage {
        // Throws IllegalArgumentException naming the missing key, e.g. "storeName is missing".
        fun <T> required(value: T?, key: String): T = requireNotNull(value) { "$key is missing" }
        // Read before the when, so every event needs pluginId. An unknown id without one fails as
        // "pluginId is missing" rather than as not a plugin event.
        val pluginId = required(payload.pluginId, "pluginId")
        // A local function, so only the store events read storeName and storeItems and the other
        // events may omit them.
        fun pluginStore() = PluginStore(
            pluginId,
            required(payload.storeName, "storeName"),
            required(payload.storeItems, "storeItems"),
        )
        return when (event) {
            // The event and message id are dropped here, since AddPlugin and RemovePlugin hold
            // neither.
            PluginsSocketEvent.ADD_PLUGIN.id ->
                PluginSocketMessage.AddPlugin(pluginId, required(payload.enabledBy, "enabledBy"))
            PluginsSocketEvent.REMOVE_PLUGIN.id -> PluginSocketMessage.RemovePlugin(pluginId)
            PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> PluginSocketMessage.EnablePluginForRoom(
                pluginId, required(payload.enabledBy, "enabledBy"), event, id,
            )
            PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> PluginSocketMessage.EnablePluginForPeers(
                pluginId, required(payload.enabledBy, "enabledBy"), event, id,
            )
            PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> PluginSocketMessage.DisablePluginForRoom(
                pluginId, required(payload.disabledBy, "disabledBy"), event, id,
            )
            PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> PluginSocketMessage.DisablePluginForPeers(
                pluginId, required(payload.disabledBy, "disabledBy"), event, id,
            )
            // data is optional here, and an absent one becomes JsonNull rather than failing.
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id ->
                PluginSocketMessage.CustomPluginEventToRoom(pluginId, payload.data ?: JsonNull, event, id)
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id ->
                PluginSocketMessage.CustomPluginEventToPeers(pluginId, payload.data ?: JsonNull, event, id)
            // Store replies need storeItems. An empty list is accepted, but a missing one throws.
            PluginsSocketEvent.STORE_INSERT_KEYS.id -> PluginSocketMessage.StoreInsertKeys(pluginStore(), event, id)
            PluginsSocketEvent.STORE_GET_KEYS.id -> PluginSocketMessage.StoreGetKeys(pluginStore(), event, id)
            PluginsSocketEvent.STORE_DELETE_KEYS.id -> PluginSocketMessage.StoreDeleteKeys(pluginStore(), event, id)
            // STORE_DELETE needs storeName but no items.
            PluginsSocketEvent.STORE_DELETE.id -> PluginSocketMessage.StoreDelete(
                pluginId, required(payload.storeName, "storeName"), event, id,
            )
            else -> throw IllegalArgumentException("event $event is not a plugin event")
        }
    }

    private companion object {
        /**
         * Shared by send and decode. Defaults stay off, so absent keys are omitted from outgoing
         * payloads.
         */
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Every id but GET_ACTIVE_PLUGINS, whose answer comes back as a requestResponse reply.
         */
        val INCOMING_EVENTS = PluginsSocketEvent.values().filter { it != PluginsSocketEvent.GET_ACTIVE_PLUGINS }
    }
}
