/*
 * Connects meeting plugins to a socket-based plugins service and answers some plugin requests from
 * local meeting data. A plugin's request enters through onPluginMessage as JSON with an integer
 * "type", an optional "uuid" and a "payload". PluginsSocketEvent types are forwarded to
 * PluginsSocketHandler, while LocalPluginEvent types are answered at once through
 * submitMessageToPlugin. Messages from the socket arrive through the flow collected in init.
 * handlePluginSocketMessage either relays them to the plugin in the same envelope shape or enables
 * or disables plugins locally through the base class's _activePlugins. Construction registers this
 * controller as a room-join listener, and onCleared unregisters it.
 */
package io.evbenor.core.plugins.socketservice

import io.evbenor.core.Result
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.plugins.LocalPluginEvent
import io.evbenor.core.plugins.PluginChatSender
import io.evbenor.core.plugins.PluginMessage
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.PluginsInternalRoomJoinListenerStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.contentOrNull

/**
 * The title, room name and organization id are fixed String values from construction, so plugin
 * queries always get these values even if the meeting later changes.
 */
internal class SocketServicePluginsController(
  private val meetingTitle: String,
  private val roomName: String,
  private val organizationId: String,
  private val pluginsSocketHandler: PluginsSocketHandler,
  private val pluginChatSender: PluginChatSender,
  private val dyteParticipants: DyteRoomParticipants,
  private val selfParticipant: DyteSelfParticipant,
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
  plugins,
) {
  init {
    // Collection starts as soon as the controller is built and runs in scope until scope is
    // cancelled; the returned Job is not kept, so only scope cancellation stops it.
    pluginsSocketHandler.listenToPluginSocketMessages()
      .onEach { message -> handlePluginSocketMessage(message) }.launchIn(scope)

    // This registration is undone in onCleared, which removes the listener before the base class
    // cleans up.
    pluginsInternalRoomJoinListenerStore.addListener(this)
  }

  /**
   * Success only means the socket handler call returned without throwing. This method does not
   * change local plugin state; that happens when an AddPlugin socket message is handled.
   */
  override suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception> {
    logger.info("DytePlugin::addPlugin::")
    return try {
      pluginsSocketHandler.addPlugin(pluginId, staggered)
      logger.info("DytePlugin::addPlugin::success")
      Result.Success(Unit)
    } catch (e: Exception) {
      logger.error("DytePlugin::addPlugin::failure", e)
      Result.Failure(e)
    }
  }

  /**
   * Works like addPlugin: any exception from the handler becomes Result.Failure, and local state
   * changes only through a later RemovePlugin socket message.
   */
  override suspend fun removePlugin(pluginId: String): Result<Unit, Exception> {
    logger.info("DytePlugin::removePlugin::")
    return try {
      pluginsSocketHandler.removePlugin(pluginId)
      logger.info("DytePlugin::removePlugin::success")
      Result.Success(Unit)
    } catch (e: Exception) {
      logger.error("DytePlugin::removePlugin::failure", e)
      Result.Failure(e)
    }
  }

  /**
   * Runs in the controller scope's context, so plugin requests are handled there and not on the
   * caller's context. Requests that are dropped get no reply at all, so the plugin gets neither an
   * error nor its uuid back.
   */
  override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) =
    withContext(scope.coroutineContext) {
      val message = pluginMessage.message
      // A message without a "type" field is ignored.
      val messageType = message["type"]?.jsonPrimitive?.int ?: return@withContext
      // The uuid may be absent. Every reply passes it back unchanged so the plugin can match the
      // reply to its request.
      val messageId = message["uuid"]?.jsonPrimitive?.content
      val payload = message["payload"]

      // Types that match neither a PluginsSocketEvent nor a LocalPluginEvent id fall through with
      // no action.
      when (messageType) {
        PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id -> {
          // For room-wide events the payload may be any JSON element, not just an object; only a
          // missing payload stops the forward.
          if (payload == null) return@withContext
          pluginsSocketHandler.sendCustomPluginEventToRoom(pluginId, payload, messageId)
        }

        PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id -> {
          // A payload that is not an object, or that has no "peerIds", is dropped silently.
          // Otherwise the whole payload, peerIds included, is forwarded.
          if (payload is JsonObject) {
            val participantIds =
              extractPeerIdsFromPluginMessagePayload(payload) ?: return@withContext
            pluginsSocketHandler.sendCustomPluginEventToPeers(
              pluginId,
              participantIds,
              payload,
              messageId,
            )
          }
        }

        // Enabling or disabling for the whole room needs no payload.
        PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> {
          pluginsSocketHandler.enablePluginForRoom(pluginId, messageId)
        }

        PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> {
          if (payload is JsonObject) {
            val participantIdsToEnable =
              extractPeerIdsFromPluginMessagePayload(payload) ?: return@withContext
            pluginsSocketHandler.enablePluginForPeers(
              pluginId,
              participantIdsToEnable,
              messageId,
            )
          }
        }

        PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> {
          pluginsSocketHandler.disablePluginForRoom(pluginId, messageId)
        }

        PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> {
          if (payload is JsonObject) {
            val participantIdsToDisable =
              extractPeerIdsFromPluginMessagePayload(payload) ?: return@withContext
            pluginsSocketHandler.disablePluginForPeers(
              pluginId,
              participantIdsToDisable,
              messageId,
            )
          }
        }

        PluginsSocketEvent.STORE_INSERT_KEYS.id -> {
          if (payload is JsonObject) {
            val storeName = payload["store"]?.jsonPrimitive?.content ?: return@withContext
            val insertKeysArray = payload["insertKeys"]?.jsonArray ?: return@withContext
            // Entries without a "key" are skipped, and a missing item payload stays null. For
            // example, [{"key":"a","payload":1},{"payload":2}] yields one entry, for "a" with
            // payload 1.
            val storeItemsList =
              insertKeysArray.mapNotNull { keyJsonElement ->
                val key = keyJsonElement.jsonObject["key"]?.jsonPrimitive?.content
                val itemPayload = keyJsonElement.jsonObject["payload"]
                if (key != null) {
                  PluginsSocketHandler.PluginStoreKeyEntry(key, itemPayload)
                } else {
                  null
                }
              }

            pluginsSocketHandler.storeInsertKeys(
              pluginId,
              storeName,
              storeItemsList,
              messageId,
            )
          }
        }

        PluginsSocketEvent.STORE_GET_KEYS.id -> {
          if (payload is JsonObject) {
            val storeName = payload["store"]?.jsonPrimitive?.content ?: return@withContext
            val getKeysArray = payload["getKeys"]?.jsonArray ?: return@withContext
            // As with inserts, entries without a "key" are left out, so a request can reach the
            // handler with an empty key list.
            val storeItemKeyList = getKeysArray.mapNotNull { it.jsonObject["key"]?.jsonPrimitive?.content }
            pluginsSocketHandler.storeGetKeys(pluginId, storeName, storeItemKeyList, messageId)
          }
        }

        PluginsSocketEvent.STORE_DELETE_KEYS.id -> {
          if (payload is JsonObject) {
            val storeName = payload["store"]?.jsonPrimitive?.content ?: return@withContext
            val deleteKeysArray = payload["deleteKeys"]?.jsonArray ?: return@withContext
            val storeItemKeyList = deleteKeysArray.mapNotNull { it.jsonObject["key"]?.jsonPrimitive?.content }
            pluginsSocketHandler.storeDeleteKeys(pluginId, storeName, storeItemKeyList, messageId)
          }
        }

        PluginsSocketEvent.STORE_DELETE.id -> {
          if (payload is JsonObject) {
            val storeName = payload["store"]?.jsonPrimitive?.content ?: return@withContext
            pluginsSocketHandler.deleteStore(pluginId, storeName, messageId)
          }
        }

        LocalPluginEvent.GET_PLUGIN_INITIATOR.id -> {
          // If the plugin is not in `_activePlugins`, or has no initiator, the request gets no
          // reply. The model is read directly: DytePlugin.getEnabledBy would wait on this thread.
          val enabledBy = _activePlugins[pluginId]?.pluginModel?.getEnabledBy() ?: return@withContext
          val data: JsonObject = buildJsonObject {
            put("enabledBy", enabledBy)
          }
          // The reply reuses the request's own type id and uuid.
          submitMessageToPlugin(pluginId, messageType, messageId, data)
        }

        // These two queries answer from constructor values and never touch the socket.
        LocalPluginEvent.GET_DISPLAY_TITLE.id -> {
          val data: JsonObject = buildJsonObject {
            put("displayTitle", meetingTitle)
          }
          submitMessageToPlugin(pluginId, messageType, messageId, data)
        }

        LocalPluginEvent.GET_ROOM_NAME.id -> {
          val data: JsonObject = buildJsonObject {
            put("roomName", roomName)
          }
          submitMessageToPlugin(pluginId, messageType, messageId, data)
        }

        LocalPluginEvent.CHAT_MESSAGE.id -> {
          if (payload is JsonObject) {
            // A messagePayload that is present but not an object makes jsonObject throw here,
            // outside the try blocks below.
            val messagePayload = payload["messagePayload"]?.jsonObject

            // We are not allowing messages to be sent to specific peers.
            try {
              // A non-empty peerIds array ends handling. So does a peerIds value that is not an
              // array, because jsonArray throws and the catch returns. A missing or empty array
              // lets the message continue.
              val peerIds = payload["peerIds"]?.jsonArray
              if (peerIds?.isNotEmpty() == true) {
                return@withContext
              }
            } catch (_: Exception) {
              return@withContext
            }

            val messagePayloadType =
              messagePayload?.get("type")?.jsonPrimitive?.content
            // Only supporting messages with text message type
            if (messagePayloadType == "text") {
              try {
                // A text message with no "message" field gets no reply. Any exception from the
                // sender is turned into an error reply, and a null exception message is sent as
                // JSON null.
                val textMessage = messagePayload?.get("message")?.jsonPrimitive?.content ?: return@withContext
                pluginChatSender.sendTextMessageFromPlugin(textMessage)
                val data: JsonObject = buildJsonObject {
                  put("success", true)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, data)
              } catch (e: Exception) {
                val data: JsonObject = buildJsonObject {
                  put("error", e.message)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, data)
              }
            }
          }
        }

        LocalPluginEvent.GET_PEER.id -> {
          // A missing payload, a missing "peerId" or a JSON null peerId all give null here, which
          // selects the local participant.
          val peerId = payload?.jsonObject?.get("peerId")?.jsonPrimitive?.contentOrNull
          val peerObject = if (peerId == null) {
            toJsonObject(selfParticipant, organizationId)
          } else {
            // A peerId that matches no joined participant gets "peer": null rather than no reply.
            val participant = dyteParticipants.joined.find {
              it.id == peerId
            }
            if (participant == null) {
              JsonNull
            } else {
              // If the requested id is the local participant's, the richer self form is used, so a
              // plugin gets the same fields whether it asks by id or without one.
              val participantData: JsonObject? = if (participant.id == selfParticipant.id) {
                toJsonObject(selfParticipant, organizationId)
              } else {
                toJsonObject(participant)
              }
              participantData ?: JsonNull
            }
          }

          val data: JsonObject = buildJsonObject {
            put("peer", peerObject)
          }
          submitMessageToPlugin(pluginId, messageType, messageId, data)
        }

        LocalPluginEvent.GET_PEERS.id -> {
          // Every joined participant is serialised with the plain form, which lacks the self-only
          // fields such as organizationId and waitlistStatus.
          val peers = dyteParticipants.joined.map { participant ->
            toJsonObject(participant)
          }

          val data: JsonObject = buildJsonObject {
            put("peers", JsonArray(peers))
          }
          submitMessageToPlugin(pluginId, messageType, messageId, data)
        }

        LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id -> {
          // Events from a plugin that is not in _activePlugins are dropped without a log entry.
          // Only null and non-object payloads are logged.
          val plugin = _activePlugins[pluginId] ?: return@withContext
          if (payload == null) {
            logger.info(
              "PluginsController::onPluginMessage " +
                "CUSTOM_PLUGIN_EVENT_TO_PARENT::payload is null",
            )

            return@withContext
          }
          if (payload !is JsonObject) {
            logger.info(
              "PluginsController::onPluginMessage " +
                "CUSTOM_PLUGIN_EVENT_TO_PARENT::error Malformed payload json object",
            )
            return@withContext
          }

          sendCustomPluginEventToParent(plugin, payload)
        }
      }
    }

  /**
   * Returns null when "peerIds" is missing, and callers then drop the request. Each element is
   * read as primitive content, so [5, "x"] becomes ["5", "x"], and an empty array gives an empty
   * list, which callers still forward.
   */
  internal fun extractPeerIdsFromPluginMessagePayload(payload: JsonObject): List<String>? {
    val jsonArray = payload["peerIds"]?.jsonArray ?: return null
    return jsonArray.map {
      it.jsonPrimitive.content
    }
  }

  internal override suspend fun onCleared() {
    pluginsInternalRoomJoinListenerStore.removeListener()
    super.onCleared()
  }

  /**
   * Add and remove messages change local plugin state. Every other case is relayed to the plugin
   * with the socket message's event as "type" and its id as "uuid", wrapping its fields in a small
   * payload object.
   */
  private suspend fun handlePluginSocketMessage(message: PluginSocketMessage) {
    when (message) {
      is PluginSocketMessage.AddPlugin -> {
        handleAddPluginSocketMessage(message)
      }

      is PluginSocketMessage.RemovePlugin -> handleRemovePluginSocketMessage(message)

      is PluginSocketMessage.EnablePluginForPeers -> {
        // Peer-wide and room-wide enables give the plugin the same payload shape. The two disable
        // cases below do the same with "disabledBy".
        val data: JsonObject = buildJsonObject {
          put("enabledBy", message.enabledBy)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.EnablePluginForRoom -> {
        val data: JsonObject = buildJsonObject {
          put("enabledBy", message.enabledBy)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.DisablePluginForPeers -> {
        val data: JsonObject = buildJsonObject {
          put("disabledBy", message.disabledBy)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.DisablePluginForRoom -> {
        val data: JsonObject = buildJsonObject {
          put("disabledBy", message.disabledBy)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.CustomPluginEventToPeers -> {
        // Custom events from other participants are wrapped under "data", whether they were sent
        // to the room or to specific peers.
        val data: JsonObject = buildJsonObject {
          put("data", message.pluginData)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.CustomPluginEventToRoom -> {
        val data: JsonObject = buildJsonObject {
          put("data", message.pluginData)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.StoreInsertKeys -> {
        // Insert, get and delete-keys results share one reply shape: the store name plus each
        // affected item as a key and payload pair.
        val data: JsonObject = buildJsonObject {
          put("storeName", message.pluginStore.storeName)
          put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
        }
        submitMessageToPlugin(
          message.pluginStore.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.StoreGetKeys -> {
        val data: JsonObject = buildJsonObject {
          put("storeName", message.pluginStore.storeName)
          put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
        }
        submitMessageToPlugin(
          message.pluginStore.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.StoreDeleteKeys -> {
        val data: JsonObject = buildJsonObject {
          put("storeName", message.pluginStore.storeName)
          put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
        }
        submitMessageToPlugin(
          message.pluginStore.pluginId,
          message.event,
          message.id,
          data,
        )
      }

      is PluginSocketMessage.StoreDelete -> {
        // Deleting a whole store reports only the store name.
        val data: JsonObject = buildJsonObject {
          put("storeName", message.storeName)
        }
        submitMessageToPlugin(
          message.pluginId,
          message.event,
          message.id,
          data,
        )
      }
    }
  }

  private suspend fun handleAddPluginSocketMessage(message: PluginSocketMessage.AddPlugin) {
    // Skips plugins already active locally, so a socket echo of an add does not enable and notify
    // a second time. Reads the model directly: this runs on the plugins scope's one thread, where
    // DytePlugin.isActive would wait on itself.
    val isPluginLocallyActive = _activePlugins[message.pluginId]?.pluginModel?.getActive() ?: false
    if (!isPluginLocallyActive) {
      enablePluginLocallyAndNotify(
        message.pluginId,
        message.enabledBy,
      )
    }
  }

  /**
   * Unlike adding, removal does not check local state first; it always calls the base class's
   * disable and notify.
   */
  private suspend fun handleRemovePluginSocketMessage(message: PluginSocketMessage.RemovePlugin) {
    disablePluginLocallyAndNotify(
      message.pluginId,
    )
  }

  /**
   * Builds the envelope that every reply and relayed event uses. For example, type 7, uuid "u1"
   * and data {"roomName":"r"} give {"type":7,"uuid":"u1","payload":{"roomName":"r"}}. A null
   * messageId is written as "uuid": null and not left out.
   */
  internal fun submitMessageToPlugin(
    pluginId: String,
    messageType: Int,
    messageId: String?,
    data: JsonObject,
  ) {
    val eventPayload: JsonObject = buildJsonObject {
      put("type", messageType)
      put("uuid", messageId)
      put("payload", data)
    }

    submitEventToPlugin(pluginId, eventPayload)
  }

  /**
   * Reconciles local state with the server's list in two passes: first it disables local plugins
   * the server no longer lists, then it enables every listed plugin. With local {A,B} and server
   * {B,C}, A is disabled and B and C are both enabled. B is enabled again because, unlike
   * handleAddPluginSocketMessage, this method does not skip plugins that are already active.
   */
  override suspend fun loadActivePlugins() {
    val activePluginsList = pluginsSocketHandler.getActivePlugins()
    val activePluginsListIds = activePluginsList.map { it.id }.toSet()

    for (locallyActivePluginId in _activePlugins.keys) {
      if (!activePluginsListIds.contains(locallyActivePluginId)) {
        disablePluginLocallyAndNotify(
          locallyActivePluginId,
        )
      }
    }

    for (activePlugin in activePluginsList) {
      enablePluginLocallyAndNotify(
        pluginId = activePlugin.id,
        enabledBy = activePlugin.enabledBy,
      )
    }
  }

  companion object {
    /**
     * A null item payload is written as JSON null, so every item object always has both "key" and
     * "payload".
     */
    private fun getStoreItemsAsJsonArray(pluginStore: PluginStore): JsonArray = buildJsonArray {
      pluginStore.storeItems.forEach { storeItem ->
        addJsonObject {
          put("key", storeItem.key)
          put("payload", storeItem.payload ?: JsonNull)
        }
      }
    }

    /**
     * The plain participant form, used for other peers and for GET_PEERS. The flags are nested
     * under "flags".
     */
    private fun toJsonObject(participant: DyteJoinedMeetingParticipant): JsonObject {
      return buildJsonObject {
        put("id", participant.id)
        put("userId", participant.userId)
        put("name", participant.name)
        put("picture", participant.picture)
        put("isHost", participant.isHost)
        put("clientSpecificId", participant.clientSpecificId)
        putJsonObject("flags") {
          put("recorder", participant.flags.recorder)
          put("hiddenParticipant", participant.flags.hiddenParticipant)
        }
        put("videoEnabled", participant.videoEnabled)
        put("audioEnabled", participant.audioEnabled)
      }
    }

    /**
     * Extends the plain form with self-only fields: organizationId, the waitlist status as a
     * lowercased enum name (ABC_DEF becomes "abc_def"), and recorder and hidden state read from
     * permissions as well as from flags.
     */
    private fun toJsonObject(
      selfParticipant: DyteSelfParticipant,
      organizationId: String,
    ): JsonObject {
      return buildJsonObject {
        put("id", selfParticipant.id)
        put("userId", selfParticipant.userId)
        put("name", selfParticipant.name)
        put("picture", selfParticipant.picture)
        put("isHost", selfParticipant.isHost)
        put("clientSpecificId", selfParticipant.clientSpecificId)
        putJsonObject("flags") {
          put("recorder", selfParticipant.flags.recorder)
          put("hiddenParticipant", selfParticipant.flags.hiddenParticipant)
        }
        put("videoEnabled", selfParticipant.videoEnabled)
        put("audioEnabled", selfParticipant.audioEnabled)
        put("waitlistStatus", selfParticipant.waitListStatus.name.lowercase())
        put("organizationId", organizationId)
        put("isRecorder", selfParticipant.permissions.miscellaneous.isRecorder)
        put("isHidden", selfParticipant.permissions.miscellaneous.isHiddenParticipant)
      }
    }
  }
}
