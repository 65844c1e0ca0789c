package io.evbenor.core.listeners

/**
 * Marker for the listener interfaces an app implements to receive meeting events.
 */
interface ExternalEventListener
