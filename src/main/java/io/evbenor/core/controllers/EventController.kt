/*
 * Fans meeting events out to three listener lists: room, livestream and data-update. triggerEvent
 * moves from serialScope onto the main dispatcher, where triggerEventInternal chooses a list and
 * callback by event type. Data such as self permissions, active plugins, livestream data and meta
 * fields is read from controllerContainer at dispatch time rather than carried in the event.
 * Listeners are registered through the add and remove methods. The leave event ends with dispose,
 * which clears the room and data-update lists but not the livestream list.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EventController(controllerContainer: IControllerContainer) : BaseController(
    controllerContainer
), IEventController {
    // meeting room event listeners
    private val roomEventsListeners = arrayListOf<DyteMeetingRoomEventsListener>()

    // livestream event listeners
    private val liveStreamEventsListeners = arrayListOf<DyteLiveStreamEventsListener>()

    // event update listeners
    private val dataUpdateListeners = arrayListOf<DyteDataUpdateListener>()

    /**
     * The call returns as soon as the coroutine is launched, before any listener has run; every
     * callback then runs on Dispatchers.Main.
     */
    override fun triggerEvent(eventType: DyteEventType) {
        // triggering must be done on the main thread.
        serialScope.launch {
            withContext(Dispatchers.Main) {
                triggerEventInternal(eventType)
            }
        }
    }

    // dispatches the event to the registered listeners; called on the main thread from triggerEvent
    private fun triggerEventInternal(eventType: DyteEventType) {
        // Each branch loops over a toMutableList copy, so a listener can add or remove listeners
        // inside its callback without breaking the loop, and that change only applies from the
        // next event; event types without a branch reach else and are dropped.
        when (eventType) {
            DyteEventType.OnMeetingRoomInitStarted -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingInitStarted()
                }
            }

            // The order here is self permissions, then active plugins, then
            // onMeetingInitCompleted; the permissions and plugins are read live from
            // selfController and pluginsController, not taken from the event.
            DyteEventType.OnMeetingRoomInitCompleted -> {
                // trigger events to be registered after the room init completed

                // trigger self update for any changes
                dataUpdateListeners.toMutableList().forEach {
                    it.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
                // trigger plugins update for any changes
                dataUpdateListeners.toMutableList().forEach {
                    it.onPluginsUpdates(controllerContainer.pluginsController.activePlugins)
                }
                // trigger room init completed event
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingInitCompleted()
                }
            }

            is DyteEventType.OnMeetingRoomInitFailed -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingInitFailed(eventType.exception)
                }
            }

            DyteEventType.OnMeetingRoomLeaveStarted -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingRoomLeaveStarted()
                }
            }

            // Listeners are told the leave is complete before dispose clears the lists; swapping
            // the two steps would drop this callback.
            DyteEventType.OnMeetingRoomLeave -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingRoomLeaveCompleted()
                }

                // After this, room and data-update listeners must be added again to receive
                // events, while livestream listeners stay registered.
                dispose()
            }

            is DyteEventType.OnActiveTabUpdate -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onActiveTabUpdate(eventType.id, eventType.tabType)
                }
            }

            is DyteEventType.OnMeetingStateChanged -> {
                // trigger socket connection state changes for updates if required.
                controllerContainer.connectionController.onSocketStateChanged(eventType.state)
            }

            DyteEventType.OnMeetingRoomJoinStarted -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingRoomJoinStarted()
                }
            }

            is DyteEventType.OnMeetingRoomJoined -> {
                // Room listeners hear of the completed join first, and then the current self
                // permissions are sent again to data-update listeners.
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingRoomJoinCompleted()
                }
                // trigger self update
                dataUpdateListeners.toMutableList().forEach {
                    it.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
            }

            is DyteEventType.OnMeetingRoomJoinFailed -> {
                roomEventsListeners.toMutableList().forEach {
                    it.onMeetingRoomJoinFailed(eventType.exception)
                }
            }

            DyteEventType.OnLiveStreamStarting -> {
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamStarting()
                }
            }

            // Started, ended and errored each run two full passes: first every listener gets the
            // current livestreamData through onLiveStreamStateUpdate, then every listener gets the
            // transition callback, so all listeners hold the new state before any of them sees the
            // transition.
            DyteEventType.OnLiveStreamStarted -> {
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamStarted()
                }
            }

            DyteEventType.OnLiveStreamEnding -> {
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamEnding()
                }
            }

            DyteEventType.OnLiveStreamEnded -> {
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamEnded()
                }
            }

            DyteEventType.OnLiveStreamErrored -> {
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onLiveStreamErrored()
                }
            }

            is DyteEventType.OnViewerCountUpdated -> {
                // The count is passed exactly as the event carries it, with no lookup in a
                // controller.
                liveStreamEventsListeners.toMutableList().forEach {
                    it.onViewerCountUpdated(eventType.count)
                }
            }

            // All five values come from metaController at the moment of dispatch; meetingType is
            // passed by its name string rather than as the value itself.
            DyteEventType.OnMetaUpdate -> {
                dataUpdateListeners.toMutableList().forEach {
                    it.onMetaUpdate(
                        controllerContainer.metaController.roomName,
                        controllerContainer.metaController.meetingTitle,
                        controllerContainer.metaController.meetingStartedTimestamp,
                        controllerContainer.metaController.meetingType.name,
                        controllerContainer.metaController.designToken
                    )
                }
            }

            is DyteEventType.OnScreenShareUpdate -> {
                dataUpdateListeners.toMutableList().forEach {
                    it.onScreenShareUpdate(eventType.screenShares)
                }
            }

            is DyteEventType.OnPluginsUpdates -> {
                // trigger plugins update for any changes
                dataUpdateListeners.toMutableList().forEach {
                    it.onPluginsUpdates(eventType.activePlugins)
                }
            }

            // No list in this class is notified here; the event goes to selfController's own
            // emitEvent instead.
            DyteEventType.OnAudioDevicesChanged -> {
                // trigger audio devices changed
                controllerContainer.selfController.emitEvent { it.onAudioDevicesUpdated() }
            }

            else -> {}
        }
    }

    /**
     * add does not check for duplicates, so a listener added twice is called twice for each event
     * and needs two removals.
     */
    override fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        roomEventsListeners.add(roomEventsListener)
    }

    /**
     * Removing a listener that is not registered does nothing; each removal takes out only one
     * matching entry.
     */
    override fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        if (roomEventsListeners.contains(roomEventsListener)) {
            roomEventsListeners.remove(roomEventsListener)
        }
    }

    override fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        liveStreamEventsListeners.add(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        if (liveStreamEventsListeners.contains(liveStreamEventsListener)) {
            liveStreamEventsListeners.remove(liveStreamEventsListener)
        }
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        dataUpdateListeners.add(dataUpdateListener)
    }

    /**
     * Unlike the other remove methods there is no contains check, but remove on an absent listener
     * likewise leaves the list unchanged.
     */
    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        dataUpdateListeners.remove(dataUpdateListener)
    }

    /**
     * This runs from the leave branch on the main thread, the same thread that iterates these
     * lists.
     */
    override fun dispose() {
        roomEventsListeners.clear()
        dataUpdateListeners.clear()
    }
}
