package io.evbenor.core.events

import io.evbenor.core.utils.ReadHeavyMutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds listeners of type [T] and calls them on [emitEvent]. Plain listeners are called directly on
 * the emitting thread; main-thread listeners are called later on [Dispatchers.Main].
 */
open class EventEmitter<T> {
    private val listeners = ReadHeavyMutableList<T>()
    private val mainThreadListeners = ReadHeavyMutableList<T>()
    private val mainScope = CoroutineScope(Dispatchers.Main)

    fun addListener(listener: T) {
        listeners.add(listener)
    }

    /**
     * Affects plain listeners only. A listener added through addMainThreadListener must be removed
     * with removeMainThreadListener.
     */
    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    fun addMainThreadListener(listener: T) {
        mainThreadListeners.add(listener)
    }

    fun removeMainThreadListener(listener: T) {
        mainThreadListeners.remove(listener)
    }

    /**
     * The listener is both the receiver and the argument, so a lambda can be written as
     * `{ it.onX() }`, `{ listener -> listener.onX() }` or `{ onX() }`. Inside it, plain `this` is
     * the listener; the emitting object is `this@Class`.
     */
    open fun emitEvent(event: T.(T) -> Unit) {
        // Plain listeners run synchronously before any main-thread delivery is scheduled. If one
        // throws, the remaining listeners and the main-thread dispatch are skipped.
        listeners.toSafeList().forEach { it.event(it) }
        // Taken now, so a listener added after this emit does not receive it.
        val mainListeners = mainThreadListeners.toSafeList().toList()
        // Avoids launching a coroutine when there is nobody to notify.
        if (mainListeners.isNotEmpty()) {
            // One coroutine delivers to all main listeners in order. If one of them throws, the
            // rest of this emit is skipped.
            mainScope.launch { mainListeners.forEach { it.event(it) } }
        }
    }

    /**
     * For ready-made callbacks such as the notifier objects, `(T) -> Unit` values. Generic so that a
     * lambda argument always picks the overload above; goes through it, so overrides of it apply.
     */
    fun <N : (T) -> Unit> emitEvent(notifier: N) {
        emitEvent { notifier(it) }
    }
}
