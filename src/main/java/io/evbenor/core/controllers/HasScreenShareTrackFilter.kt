/*
 * Top-level predicate lambda that is true for any joined participant whose _screenShareTrack is
 * non-null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal val HasScreenShareTrackFilter = { it: DyteJoinedMeetingParticipant ->
    it._screenShareTrack != null
}
