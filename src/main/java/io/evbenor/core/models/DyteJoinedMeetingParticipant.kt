/*
 * Models a participant who has joined the meeting and lets the local user act on them as host.
 * Mute audio, mute video, pin, unpin and kick each launch on serialScope, check the matching flag
 * in selfPermissions.host, and return silently when it is false. Otherwise they call
 * hostController, passing this participant's id to all but unpinPeer. Pinned state and both video
 * views are read from participantController rather than stored here.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.launch

open class DyteJoinedMeetingParticipant internal constructor(
    override val id: String,
    override val userId: String,
    override var name: String,
    override val picture: String?,
    override val isHost: Boolean,
    override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    participantController: ParticipantController,
    internal val hostController: IHostController,
    internal val selfPermissions: SelfPermissions,
) : DyteMeetingParticipant(id, userId, name, picture, isHost, clientSpecificId,flags, presetName, participantController) {
    /**
     * Internal and writable so code in the module can set or clear tracks. Outside callers only
     * see the read-only videoTrack and screenShareTrack, which stay null until a track is set.
     */
    internal var _videoTrack: VideoStreamTrack? = null
    internal var _screenShareTrack: VideoStreamTrack? = null

    val videoTrack: VideoStreamTrack?
        get() = _videoTrack

    val screenShareTrack: VideoStreamTrack?
        get() = _screenShareTrack

    open fun disableAudio() {
        // The permission check runs inside the launched coroutine, so callers get no result or
        // error back. A denied action simply does nothing.
        serialScope.launch {
            if (!selfPermissions.host.canMuteAudio) {
                return@launch
            }

            hostController.muteAudio(id)
        }
    }

    open fun disableVideo() {
        serialScope.launch {
            if (!selfPermissions.host.canMuteVideo) {
                return@launch
            }

            hostController.muteVideo(id)
        }
    }

    open fun pin() {
        serialScope.launch {
            if (!selfPermissions.host.canPinParticipant) {
                return@launch
            }

            hostController.pinPeer(id)
        }
    }

    open fun unpin() {
        serialScope.launch {
            if (!selfPermissions.host.canPinParticipant) {
                return@launch
            }

            // unpinPeer takes no id, and there is no check that this participant is the pinned
            // one, so it acts on whatever is currently pinned.
            hostController.unpinPeer()
        }
    }

    val isPinned: Boolean
        get() = participantController.pinnedParticipant?.id == id

    open fun kick() {
        serialScope.launch {
            if (!selfPermissions.host.canKickParticipant) {
                return@launch
            }

            hostController.kickPeer(id)
        }
    }

    /**
     * Open so subclasses can override it. It is nullable, while screenShareVideoView is not.
     */
    open val videoView: VideoView?
        get() = participantController.getVideoView(this)

    val screenShareVideoView: VideoView
        get() = participantController.getScreenShareView(this)
}
