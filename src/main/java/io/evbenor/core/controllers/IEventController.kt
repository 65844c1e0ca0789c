/*
 * Keeps add and remove pairs for three listener kinds (room, live stream and data update), fires
 * events by DyteEventType, and has a dispose step.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener

internal interface IEventController {
    fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)

    fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)

    fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    fun dispose()

    /**
     * Takes only the event type with no payload argument, so listeners must read any data they
     * need elsewhere.
     */
    fun triggerEvent(eventType: DyteEventType)
}
