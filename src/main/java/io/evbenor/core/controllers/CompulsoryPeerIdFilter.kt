/*
 * Predicate matching a joined participant whose id equals peerId; the class delegates invoke to a
 * lambda instead of overriding it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class CompulsoryPeerIdFilter(private val peerId: String) :
    (DyteJoinedMeetingParticipant) -> Boolean by {
        it.id == peerId
    }
