/*
 * Wraps a mutable map so get, set and remove run on one dedicated thread. get and remove block the
 * caller until that thread answers, while set only queues the write and returns; since the thread
 * takes tasks in order, a later get from the same caller sees that write.
 */
package io.evbenor.core

import java.util.NoSuchElementException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking

class ThreadSafeMap<Key, Value> {
    internal val map = mutableMapOf<Key, Value>()

    // All map access is serialized on this single-threaded scope
    private val serialScope = CoroutineScope(newSingleThreadContext("synchronizationPool"))

    operator fun get(key: Key): Value? = runBlocking {
        serialScope.async {
            map[key]
        }.await()
    }

    operator fun set(key: Key, value: Value) {
        serialScope.launch {
            map[key] = value
        }
    }

    /**
     * A stored null counts as missing, so execute runs then too, and its result is not stored.
     */
    inline fun getOrElse(key: Key, execute: () -> Value): Value {
        return get(key) ?: execute()
    }

    fun remove(key: Key): Value? = runBlocking {
        serialScope.async {
            map.remove(key)
        }.await()
    }

    fun getValue(key: Key): Value {
        return get(key) ?: throw NoSuchElementException()
    }
}
