package io.evbenor.core.socket

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the room-node socket's connection and message listeners and dispatches events to them.
 * Listeners are added on one thread and events submitted on others, hence the concurrent sets.
 */
internal class SocketEventManager {
    /**
     * Dispatch iterates over a snapshot, so a listener added or removed mid-dispatch takes effect
     * from the next event. Adding the same instance twice keeps one entry.
     */
    private val connectionEventListeners = CopyOnWriteArraySet<SocketConnectionEventListener>()
    private val messageEventListeners =
        ConcurrentHashMap<InboundMeetingEventType, CopyOnWriteArraySet<SocketMessageEventListener>>()

    fun addConnectionEventListener(listener: SocketConnectionEventListener) {
        connectionEventListeners.add(listener)
    }

    fun removeConnectionEventListener(listener: SocketConnectionEventListener) {
        connectionEventListeners.remove(listener)
    }

    fun addMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        // The ConcurrentMap getOrPut keeps a single set per type when two adds race; a spare set
        // may be built and dropped.
        messageEventListeners.getOrPut(event) { CopyOnWriteArraySet() }.add(listener)
    }

    fun removeMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        // An emptied set stays in the map, and an unknown type or listener is ignored.
        messageEventListeners[event]?.remove(listener)
    }

    fun clear() {
        connectionEventListeners.clear()
        messageEventListeners.clear()
    }

    fun submitConnectionEvent(event: SocketConnectionEvent) {
        // An exception from one listener skips the listeners after it.
        connectionEventListeners.forEach { it.onConnectionEvent(event) }
    }

    /**
     * Calls the listeners of the event's type one after another, in the order they were added.
     */
    suspend fun submitMessageEvent(event: InboundMeetingEvent) {
        // Each listener runs to completion, suspensions included, before the next one starts.
        messageEventListeners[event.eventType]?.forEach { it.onMessageEvent(event) }
    }
}
