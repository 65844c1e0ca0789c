/*
 * Declares how video views are handed out and released: camera and screen-share views are fetched
 * per joined participant, a separate self preview exists, and views are destroyed per participant
 * or all at once.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant

interface IDyteVideoUtils {
    /**
     * Unlike the screen-share view, this can return null, so callers must handle a missing view.
     */
    fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView?
    fun getScreenShareView(participant: DyteJoinedMeetingParticipant): VideoView
    fun destroyView(participant: DyteMeetingParticipant)
    fun destroyScreenShare(participant: DyteMeetingParticipant)
    fun getSelfPreview(): VideoView
    fun destroyAll()
    fun disableCache()
    fun enableCache()
}
