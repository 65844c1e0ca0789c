/*
 * Creates VideoView instances and caches them by participant id, with separate maps for camera and
 * screen share and one slot for the self preview. Every view is built through newView, which sets
 * it up with the controller container. That container must be set before any get call:
 * getVideoView returns null without it, and the others throw. With the cache off, each call builds
 * a fresh view that is never tracked, so the destroy calls cannot release it.
 */
package io.evbenor.core.platform

import android.content.Context
import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Makes the VideoViews of a meeting. While the cache is on (the default), each participant keeps
 * one camera view and one screen-share view, released by destroyView/destroyScreenShare/destroyAll.
 */
internal class DyteAndroidVideoUtils(private val context: Context) : IDyteVideoUtils {
    /**
     * The meeting whose participants the views show; the Controller sets it when it is built.
     */
    internal var controllerContainer: IControllerContainer? = null
    /**
     * Keyed by participant id; an entry stays until destroyView or destroyAll removes it.
     */
    private val videoViews = HashMap<String, VideoView>()
    private val screenShareViews = HashMap<String, VideoView>()
    private var selfPreview: VideoView? = null
    private var cacheEnabled = true

    override fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView? {
        val container = controllerContainer ?: return null
        return viewFor(videoViews, participant.id) { newView(container, participant, false) }
    }

    override fun getScreenShareView(participant: DyteJoinedMeetingParticipant): VideoView {
        return viewFor(screenShareViews, participant.id) {
            newView(controllerContainer!!, participant, true)
        }
    }

    override fun destroyView(participant: DyteMeetingParticipant) {
        videoViews.remove(participant.id)?.release()
    }

    override fun destroyScreenShare(participant: DyteMeetingParticipant) {
        screenShareViews.remove(participant.id)?.release()
    }

    override fun getSelfPreview(): VideoView {
        val container = controllerContainer!!
        // With the cache off, a new preview is built on each call, and selfPreview is neither read
        // nor replaced.
        if (!cacheEnabled) return newView(container, container.selfController.self, false)
        return selfPreview ?: newView(container, container.selfController.self, false).also { selfPreview = it }
    }

    override fun destroyAll() {
        (videoViews.values + screenShareViews.values + listOfNotNull(selfPreview)).forEach { it.release() }
        videoViews.clear()
        screenShareViews.clear()
        selfPreview = null
    }

    /**
     * Affects only later get calls; views already cached stay until destroyed.
     */
    override fun disableCache() {
        cacheEnabled = false
    }

    override fun enableCache() {
        cacheEnabled = true
    }

    private fun viewFor(cache: HashMap<String, VideoView>, id: String, create: () -> VideoView): VideoView {
        if (!cacheEnabled) return create()
        // getOrPut builds only on a miss, so a second call for the same id returns the same
        // instance.
        return cache.getOrPut(id, create)
    }

    private fun newView(
        container: IControllerContainer,
        participant: DyteJoinedMeetingParticipant,
        isScreenShare: Boolean,
    ): VideoView {
        return VideoView(context).apply { setup(container, participant, isScreenShare) }
    }
}
