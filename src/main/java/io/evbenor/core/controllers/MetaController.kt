/*
 * Holds the metadata for one meeting and relays the active tab between peers for spotlight. init
 * decodes the auth token into meetingInfo.meetingId, marks the meeting as V2 when that decode
 * gives a non-null id, and registers a room-joined listener. The room-socket subscription is only
 * added when that event fires, so spotlight packets that arrive before a join are not handled.
 * syncTab and the incoming listener share one wire shape: a room message of type spotlight whose
 * currentTab holds an id and a lowercase type string. Several getters read lateinit or nullable
 * state and throw until setParticipantInfo, setIsHive or roomUuid has been set.
 */
package io.evbenor.core.controllers

import io.evbenor.core.Utils
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.utils.PeerIdGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// TODO - check if some of these deferred initialisations can be made immutable

internal class MetaController(
  private val meetingInfo: MeetingInfo,
  private val controllerContainer: IControllerContainer,
  private val peerIdGenerator: PeerIdGenerator,
  private val scope: CoroutineScope
) : IMetaController {
  companion object {
    /**
     * Gives the wire string for each tab type. getActiveTab reads these strings back, so the two
     * mappings must change together.
     */
    private fun ActiveTabType.getValue(): String {
      return when (this) {
        ActiveTabType.SCREENSHARE -> "screenshare"
        ActiveTabType.PLUGIN -> "plugin"
      }
    }

    /**
     * Reverses getValue. Any other string returns null, and the listener then drops the message
     * without logging it.
     */
    private fun getActiveTab(value: String): ActiveTabType? {
      return when (value) {
        "screenshare" -> ActiveTabType.SCREENSHARE
        "plugin" -> ActiveTabType.PLUGIN
        else -> null
      }
    }
  }

  /**
   * Read by other code through meetingState. Being internal, other code in this module can also
   * write it.
   */
  internal var _meetingState: DyteMeetingState = DyteMeetingState.NotInitialised
  override val meetingState
    get() = _meetingState

  private lateinit var participantInfo: ParticipantInfo

  /**
   * Generated once when the object is built. Only refreshPeerId replaces it.
   */
  private var meetingUserPeerId: String = peerIdGenerator.generate()

  /**
   * Throws until it has been set.
   */
  override lateinit var roomUuid: String

  /**
   * Stays null until setIsHive runs. Until then getIsHive throws, and so does syncTab's coroutine.
   */
  private var useHive: Boolean? = null

  override lateinit var designToken: DyteDesignToken

  /**
   * Must run before the room join, because the listener it registers is what later adds the
   * spotlight socket subscription.
   */
  fun init() {
    meetingInfo.meetingId = Utils.decodeAuthToken(meetingInfo.authToken)
    meetingInfo.isV2Meeting = meetingInfo.meetingId != null
    setupRoomJoinedListeners()
  }

  override val displayName: String
    get() = participantInfo.name

  override val roomName: String
    get() = meetingInfo.getRoomName()

  override val authToken: String
    get() = meetingInfo.authToken

  override val peerId: String
    get() = meetingUserPeerId

  // "" before setParticipantInfo, whereas displayName and the view-type checks throw until it is
  // called.
  override val orgId: String
    get() = if (this::participantInfo.isInitialized) participantInfo.organizationId else ""

  override var meetingTitle: String
    get() = this.meetingInfo.meetingTitle ?: ""
    set(title) {
      this.meetingInfo.meetingTitle = title
    }

  override val meetingStartedTimestamp: String
    get() = this.meetingInfo.meetingStartedAt ?: ""

  override fun setMeetingStartedTimestamp(timestamp: String) {
    this.meetingInfo.meetingStartedAt = timestamp
  }

  /**
   * Returns the room name, not the meetingId that init decoded from the token.
   */
  override val meetingId: String
    get() = meetingInfo.getRoomName()

  override val isV2AuthToken: Boolean
    get() = meetingInfo.isV2Meeting

  override fun setParticipantInfo(participantInfo: ParticipantInfo) {
    this.participantInfo = participantInfo
  }

  /**
   * Like isGroupCall and meetingType, this throws until setParticipantInfo has been called.
   */
  override val isWebinar: Boolean
    get() = participantInfo.presetInfo.config.viewType == "WEBINAR"

  override val isGroupCall: Boolean
    get() = participantInfo.presetInfo.config.viewType == "GROUP_CALL"

  override val meetingConfig: MeetingConfig
    get() = meetingInfo.config

  override fun getIsHive(): Boolean {
    return useHive!!
  }

  override fun setIsHive(isHive: Boolean) {
    useHive = isHive
  }

  override val meetingType: DyteMeetingType
    get() = DyteMeetingType.fromViewTypeString(
      participantInfo.presetInfo.config.viewType
    )

  /**
   * Also makes the new id the value that peerId returns from then on.
   */
  override fun refreshPeerId(): String {
    val newPeerId = peerIdGenerator.generate()
    meetingUserPeerId = newPeerId
    return newPeerId
  }

  private fun setupRoomJoinedListeners() {
    controllerContainer.internalEventEmitter.addListener(object : InternalEvents {
      override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        // A new socket listener is added on every room-joined event, so a rejoin without removing
        // the old one would deliver each spotlight message more than once.
        setUpSpotlightSocketListner()
      }
    })
  }

  override fun syncTab(id: String, tabType: ActiveTabType) {
    // The permission and hive checks run inside the coroutine, so any exception they throw comes
    // up in scope and not at the caller. For example, syncTab("p1", PLUGIN) sends
    // {"roomMessageType":"spotlight","userId":<self id>,"currentTab":{"id":"p1","type":"plugin"}}.
    scope.launch {
      if (controllerContainer.selfController.selfParticipant.permissions.miscellaneous.canSpotLight &&
        !getIsHive()
      ) {
        val activeTab = buildJsonObject {
          put("id", id)
          put("type", tabType.getValue())
        }

        val payload = buildJsonObject {
          put("roomMessageType", "spotlight")
          put("userId", controllerContainer.selfController.self.userId)
          put("currentTab", activeTab)
        }
        controllerContainer.roomNodeSocketService.sendMessage(
          OutboundMeetingEventType.ROOM_MESSAGE,
          payload
        )
      } else {
        // Reached either when spotlight permission is missing or when hive is in use. Nothing is
        // sent in both cases.
        DyteLogger.error(
          "MetaController::syncTabSpotlight:: self not allowed to sync active tab. " +
            "If you still want then please allow from Preset Editor and rejoin"
        )
      }
    }
  }

  // Turns spotlight room messages from other peers into active tab updates
  private fun setUpSpotlightSocketListner() {
    controllerContainer.roomNodeSocketService.addMessageEventListener(
      InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
      object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
          // Assumes the event carries a WebSocketRoomMessage whose payload is a JSON object. Room
          // messages of other types pass through here but are skipped by the type check below.
          val roomMessagePayload = (event.payload as WebSocketRoomMessage).payload.jsonObject
          val roomMessageType = roomMessagePayload["roomMessageType"]?.jsonPrimitive?.content
          if (roomMessageType == "spotlight") {
            val currentTab = roomMessagePayload["currentTab"]?.jsonObject
            val tabId = currentTab?.get("id")?.jsonPrimitive?.content
            val tabTypeString = currentTab?.get("type")?.jsonPrimitive?.content
            // A missing id or type is logged as malformed. A type that is present but unknown is
            // dropped without logging at the getActiveTab check.
            if (tabId == null || tabTypeString == null) {
              DyteLogger.error(
                "MetaController::setUpSpotlightSocketListner::packet is malformed"
              )
            } else {
              val activeTab = getActiveTab(tabTypeString)
              if (activeTab != null) {
                // Forwards only the tab id and type. The sender's userId in the payload is not
                // used.
                controllerContainer.eventController.triggerEvent(
                  DyteEventType.OnActiveTabUpdate(tabId, activeTab)
                )
              }
            }
          }
        }
      }
    )
  }
}
