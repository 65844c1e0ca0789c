/*
 * Wraps a CopyOnWriteArrayList whose reads skip the lock while every write runs inside the shared
 * ReentrantLock, so writers take turns. Each write swaps in a new backing array, so a single read
 * sees the whole old contents or the whole new ones, never a mix.
 */
package io.evbenor.core.utils

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KProperty1

class ReadHeavyMutableList<T> {
    /**
     * Public, so callers can also hold it around several writes.
     */
    val lock = ReentrantLock()
    var internalList = CopyOnWriteArrayList<T>()

    val size: Int
        get() = internalList.size

    operator fun contains(element: T) = internalList.contains(element)

    operator fun get(index: Int) = internalList[index]

    fun indexOf(element: T) = internalList.indexOf(element)

    fun isEmpty() = internalList.isEmpty()

    fun lastIndexOf(element: T) = internalList.lastIndexOf(element)

    fun add(element: T) = lock.withLock {
        internalList.add(element)
    }

    fun addAll(index: Int, elements: Collection<T>) = lock.withLock {
        internalList.addAll(index, elements)
    }

    fun addAll(elements: Collection<T>) = lock.withLock {
        internalList.addAll(elements)
    }

    fun clear() = lock.withLock {
        internalList.clear()
    }

    fun remove(element: T) = lock.withLock {
        internalList.remove(element)
    }

    fun removeAll(elements: Collection<T>) = lock.withLock {
        internalList.removeAll(elements)
    }

    /**
     * Runs under the lock, so the predicate must not call back into this list from another thread
     * waiting on it. The copy-on-write list removes in one step, so readers never see a half-done
     * removal.
     */
    fun removeAll(function: (T) -> Boolean) = lock.withLock {
        internalList.removeIf(function)
    }

    fun removeAt(index: Int) = lock.withLock {
        internalList.removeAt(index)
    }

    operator fun set(index: Int, element: T) = lock.withLock {
        internalList.set(index, element)
    }

    /**
     * Copies the range into a detached list; for size 5, subList(1, 3) holds the elements at
     * indices 1 and 2.
     */
    fun subList(fromIndex: Int, toIndex: Int) = internalList.subList(fromIndex, toIndex).toMutableList()

    /**
     * Returns the live backing list, not a copy; iterating it walks a snapshot taken when the
     * iterator starts.
     */
    fun toSafeList(): List<T> = internalList
    
    fun add(index: Int, element: T) = lock.withLock {
        internalList.add(index, element)
    }

    /**
     * Keeps the first element for each distinct property value, in list order.
     */
    fun distinctBy(property: KProperty1<T, String>) = internalList.distinctBy(property)

    fun find(function: (T) -> Boolean) = internalList.find(function)

    fun filter(function: (T) -> Boolean) = internalList.filter(function)
}
