package io.evbenor.core.models

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages bound peers
 */
internal class DyteSelectedPeers {
    private val _compulsoryPeers: MutableSet<String> = mutableSetOf()
    private val _activeSpeakerPeers = PrioritySet()

    /**
     * Returns peers list with compulsory peers
     * and active speaker peers
     */
    fun getPeers(): List<String> {
        // Compulsory peers come first. distinct() is needed because a compulsory peer added with
        // priority 0 stays compulsory and also enters the active speaker set.
        return getCompulsoryPeers().plus(getActiveSpeakerPeers()).distinct()
    }

    fun getCompulsoryPeers(): List<String> {
        return _compulsoryPeers.toList()
    }

    fun getPeerPriorities(): List<Int> {
        // These are only positions 0 to n-1 in the current order, not the priorities that were
        // passed to add.
        return _activeSpeakerPeers.mapIndexed { index, _ ->
            index
        }
    }

    fun getActiveSpeakerPeers(): List<String> {
        return _activeSpeakerPeers.toList()
    }

    private val _activeSpeakerId: MutableStateFlow<String?> = MutableStateFlow(null)
    val activeSpeakerId: StateFlow<String?>
        get() = _activeSpeakerId

    /**
     * Adds peerId to [DyteSelectedPeers]
     *
     * @return index of added peerId.
     * There are special values that need to be interpreted as it is.
     * * 0 for a negative priority: peer is added to compulsoryPeers,
     *  peersSelected should always be sent.
     * * -1: peersSelected should NOT be sent.
     * * otherwise in range [0, _activeSpeakerPeers.size], sent this value for selectedPeers.
     * */
    fun add(peerId: String, priority: Int): Int {
        // Negative priority moves the peer to the compulsory peers.
        if (priority < 0) {
            // The active speaker set and the active speaker value are left untouched.
            _compulsoryPeers.add(peerId)
            return 0
        } else {
            // Peer was compulsory; it is removed from there and
            // moved to the active speaker peers. The delete sentinel goes to delete below instead.
            if (_compulsoryPeers.contains(peerId) && priority != 0xDADBEEF && ((priority > 0) || (priority == 0xEADBEEF))) {
                // Priority 0 does not take a peer out of the compulsory set.
                removeFromCompulsoryPeers(peerId)
                // Peer only leaves the compulsory peers
                if (priority == 0xEADBEEF) {
                    // This sentinel only drops the peer from the compulsory set; its active
                    // speaker position is unchanged.
                    return -1
                }
            } else if (priority == 0xDADBEEF) {
                // If there is need to delete, delete is called that removes peer from all collections and updates active speaker.
                delete(peerId)
                return -1
            }
        }
        val newIndex = _activeSpeakerPeers.add(peerId, priority)
        // The first entry in the set is the active speaker. It is republished only when a position
        // actually changed.
        if (newIndex != -1) {
            updateCurrentActiveSpeaker(_activeSpeakerPeers.firstOrNull())
        }
        return newIndex
    }

    /**
     * Removes peer from compulsory and active speaker collections.
     * Updates active speaker value.
     * */
    fun delete(peerId: String) {
        removeFromCompulsoryPeers(peerId)
        _activeSpeakerPeers.delete(peerId)
        // This runs even when the peer was absent, so the value is re-emitted as the current head.
        updateCurrentActiveSpeaker(_activeSpeakerPeers.firstOrNull())
    }

    fun index(peerId: String): Int {
        return _activeSpeakerPeers.index(peerId)
    }

    private fun removeFromCompulsoryPeers(peerId: String) {
        _compulsoryPeers.remove(peerId)
    }

    private fun updateCurrentActiveSpeaker(activeSpeakerId: String?) {
        _activeSpeakerId.value = activeSpeakerId
    }
}
