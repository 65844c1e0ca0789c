package io.evbenor.core.models

internal class PrioritySet : Iterable<String> {
    private val _orderedArray: MutableList<String> = mutableListOf()
    private val _map = mutableMapOf<String, PeerPriorityObject>()

    /**
     *  Adds peerId to PrioritySet.
     *  @param peerId unique id of peer.
     *  @param priority priority of peer. If already present, the peer's priority gets updated and
     *  positioning is changed.
     *  @return the new updated index of the peerId, -1 if no change done
     */
    fun add(peerId: String, priority: Int): Int {
        if (!_map.containsKey(peerId)) {
            _map[peerId] = PeerPriorityObject(peerId, priority)

            // Insert the peerId at the correct index based on its priority
            val insertIndex = (priority - 1).coerceIn(0.._orderedArray.size)
            _orderedArray.add(insertIndex, peerId)
            return index(peerId)
        }
        // If the peerId already exists, update its priority and move it in the orderedArray
        val currentIndex = index(peerId)
        delete(peerId)
        // The stored priority does not keep its place; the peer is re-inserted from scratch.
        val newIndex = add(peerId, priority)
        if (currentIndex != newIndex) {
            return newIndex
        }
        // The result is -1 when the peer ends up at the same index, even if its priority changed.
        return -1
    }

    /**
     *  Deletes the peerId from prioritySet
     *  @param peerId unique id of peer.
     *
     */
    fun delete(peerId: String) {
        if (_map.containsKey(peerId)) {
            // The index must be read before the map entry is removed, because index() returns -1
            // for ids that are not in the map.
            val index = index(peerId)
            _map.remove(peerId)
            _orderedArray.removeAt(index)
        }
    }

    fun index(peerId: String): Int {
        if (_map.containsKey(peerId)) {
            return _orderedArray.indexOf(peerId)
        }
        return -1
    }

    override fun iterator(): Iterator<String> {
        return _orderedArray.iterator()
    }

    override fun toString(): String {
        return _orderedArray.toString()
    }
}
