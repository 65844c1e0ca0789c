package io.evbenor.core.events

/**
 * Base of the public feature handles: listeners an app adds here are registered, as main-thread
 * listeners, on the internal emitter that fires the feature's events.
 */
abstract class PublicAPIEmitter<T> {
    internal abstract val eventEmitter: EventEmitter<T>

    /**
     * App listeners always run on the main thread, after the internal plain listeners of the same
     * emit.
     */
    fun addListener(listener: T) {
        eventEmitter.addMainThreadListener(listener)
    }

    fun removeListener(listener: T) {
        eventEmitter.removeMainThreadListener(listener)
    }
}
