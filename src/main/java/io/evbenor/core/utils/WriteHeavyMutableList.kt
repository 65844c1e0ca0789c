/*
 * Guards a plain mutable list with one ReentrantLock that each method and the size property take,
 * so operations on one instance run one at a time. Methods that hand out iterators, sublists or
 * snapshots copy the contents under the lock, so the caller can use the result after the lock is
 * released and later writes don't reach it.
 */
package io.evbenor.core.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class WriteHeavyMutableList<T> {
    val lock = ReentrantLock()
    private val mutableList = mutableListOf<T>()
    /**
     * Read-only view of the live backing list, returned without taking the lock.
     */
    val internalList: List<T>
        get() = mutableList

    val size: Int
        get() = lock.withLock {
            internalList.size
        }

    operator fun contains(element: T) = lock.withLock {
        internalList.contains(element)
    }

    fun containsAll(elements: Collection<T>) = lock.withLock {
        internalList.containsAll(elements)
    }

    operator fun get(index: Int) = lock.withLock {
        internalList[index]
    }

    fun indexOf(element: T) = lock.withLock {
        internalList.indexOf(element)
    }

    fun isEmpty() = lock.withLock {
        internalList.isEmpty()
    }

    /**
     * Iterates over a copy, so removing through this iterator leaves the list unchanged, and
     * iteration never fails because of concurrent writes.
     */
    operator fun iterator() = lock.withLock {
        internalList.toMutableList().iterator()
    }

    fun lastIndexOf(element: T) = lock.withLock {
        internalList.lastIndexOf(element)
    }

    fun add(element: T) = lock.withLock {
        mutableList.add(element)
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size, as MutableList.add does.
     */
    fun add(index: Int, element: T) = lock.withLock {
        mutableList.add(index, element)
    }

    fun addAll(index: Int, elements: Collection<T>) = lock.withLock {
        mutableList.addAll(index, elements)
    }

    fun addAll(elements: Collection<T>) = lock.withLock {
        mutableList.addAll(elements)
    }

    fun clear() = lock.withLock {
        mutableList.clear()
    }

    fun listIterator() = lock.withLock {
        internalList.toMutableList().listIterator()
    }

    fun listIterator(index: Int) = lock.withLock {
        internalList.toMutableList().listIterator(index)
    }

    fun remove(element: T) = lock.withLock {
        mutableList.remove(element)
    }

    fun removeAll(elements: Collection<T>) = lock.withLock {
        mutableList.removeAll(elements)
    }

    fun removeAt(index: Int) = lock.withLock {
        mutableList.removeAt(index)
    }

    fun retainAll(elements: Collection<T>) = lock.withLock {
        mutableList.retainAll(elements)
    }

    operator fun set(index: Int, element: T) = lock.withLock {
        mutableList.set(index, element)
    }

    fun subList(fromIndex: Int, toIndex: Int) = lock.withLock {
        mutableList.subList(fromIndex, toIndex).toMutableList()
    }

    /**
     * Returns a snapshot copy, unlike the live view in internalList.
     */
    fun toSafeList(): List<T> = lock.withLock {
        internalList.toList()
    }

    /**
     * The function runs while the lock is held, so other threads' calls on this list wait until it
     * finishes; the same holds for the methods below.
     */
    fun find(function: (T) -> Boolean) = lock.withLock {
        internalList.find(function)
    }

    fun filter(function: (T) -> Boolean) = lock.withLock {
        internalList.filter(function)
    }

    fun none(function: (T) -> Boolean) = lock.withLock {
        internalList.none(function)
    }

    fun any(function: (T) -> Boolean) = lock.withLock {
        internalList.any(function)
    }

    fun <R> map(function: (T) -> R) = lock.withLock {
        internalList.map(function)
    }
}
