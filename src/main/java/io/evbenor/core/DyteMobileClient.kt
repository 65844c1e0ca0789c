/*
 * Exposes a meeting client that forwards everything to a single Controller built from the platform
 * utilities. The init, joinRoom, leaveRoom and release calls are queued through a launcher bound
 * to one dedicated thread. They return at once and their work runs later on that thread. The
 * overloads that take callbacks turn thrown exceptions into logged failures, which are delivered
 * on the main dispatcher. Feature properties read the controller's objects on each access, while
 * listener add and remove calls go straight to the controller's listener collections on the
 * caller's thread, outside the queue.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

/**
 * The provider is used only to build the controller. It is a plain constructor parameter, so the
 * client keeps no other reference to it.
 */
class DyteMobileClient(dytePlatformUtilsProvider: IDytePlatformUtilsProvider) : IDyteClient {

    /**
     * Created when the client is constructed, before any init call. Every getter, lifecycle call
     * and listener method below goes through this one instance.
     */
    private var controller: Controller = Controller(dytePlatformUtilsProvider)
    // Single-threaded scope so that meeting operations run one after another
    @OptIn(DelicateCoroutinesApi::class)
    private val serialScope = CoroutineScope(newSingleThreadContext("DyteMobileClient"))
    /** Runs the public calls one after another, in the order they were made. */
    private val launchSerially = SerialLauncher(serialScope)

    /**
     * These are getters rather than stored values. Each read asks the controller again, so callers
     * get whatever object the controller holds at that moment instead of a copy taken at
     * construction.
     */
    override val localUser: DyteSelfParticipant get() {
        return controller.self
    }

    override val participants: DyteRoomParticipants get() {
        return controller.participants
    }

    override val chat: DyteChat get() {
        return controller.chat
    }

    override val recording: DyteRecording get() {
        return controller.recording
    }

    override val polls: DytePoll get() {
        return controller.polls
    }

    override val meta: DyteMeta get() {
        return controller.meta
    }

    override val plugins: DytePlugins get() {
        return controller.plugins
    }

    override val liveStream: DyteLiveStream get() {
        return controller.liveStream
    }

    override val stage: DyteStage get() {
        return controller.stage
    }

    /**
     * The caller gets no result from this overload, and an exception from controller.init is not
     * caught here.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfo) {
        launchSerially {
            controller.init(dyteMeetingInfo)
        }
    }

    /**
     * Failure can arrive by two paths. The first is the controller's own onInitFailed, wrapped so
     * that any argument it passes is dropped. The second is a catch around controller.init that
     * logs and then posts onFailed to the main dispatcher.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfo, onSuccess: () -> Unit, onFailed: () -> Unit) {
        launchSerially {
            try {
                controller.init(
                        dyteMeetingInfo, onInitCompleted = onSuccess, onInitFailed = { onFailed() }
                )
            } catch (exception: Exception) {
                DyteLogger.error("DyteMeeting::init::${exception.message}", exception)
                // MainScope().launch returns immediately, so the serial block ends without waiting
                // for the callback, and the next queued call can start while onFailed is still
                // pending.
                MainScope().launch { onFailed() }
            }
        }
    }

    /**
     * The same queued, uncaught form as the first overload, for the V2 meeting info.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfoV2) {
        launchSerially {
            controller.init(dyteMeetingInfo)
        }
    }

    /**
     * The parameters are passed by name because the controller's init takes dyteMeetingInfoV2
     * together with onInitCompleted and onInitFailed. The wrapper drops any argument the failure
     * callback is given.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfoV2, onInitCompleted: () -> Unit, onInitFailed: () -> Unit) {
        launchSerially {
            try {
                controller.init(
                        dyteMeetingInfoV2 = dyteMeetingInfo,
                        onInitCompleted = onInitCompleted,
                        onInitFailed = { onInitFailed() }
                )
            } catch (exception: Exception) {
                DyteLogger.error("DyteMeeting::init::${exception.message}", exception)
                MainScope().launch { onInitFailed() }
            }
        }
    }

    /**
     * Unlike the overload above, the controller's failure value is passed through as it. Only an
     * exception thrown by controller.init is flattened to Unknown_Error, so its message survives
     * only in the log.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfoV2, onInitSuccess: () -> Unit, onInitFailure: (DyteError) -> Unit) {
        launchSerially {
            try {
                controller.init(
                        dyteMeetingInfoV2 = dyteMeetingInfo,
                        onInitCompleted = onInitSuccess,
                        onInitFailed = { onInitFailure(it) }
                )
            } catch (exception: Exception) {
                DyteLogger.error("DyteMeeting::init::${exception.message}", exception)
                MainScope().launch { onInitFailure(DyteError(MeetingErrorCodes.Unknown_Error)) }
            }
        }
    }

    /**
     * Exceptions from controller.joinRoom are not caught in this overload.
     */
    override fun joinRoom() {
        launchSerially {
            controller.joinRoom()
        }
    }

    /**
     * The controller receives both the success and the failure path. The catch here covers only
     * exceptions thrown synchronously by controller.joinRoom itself.
     */
    override fun joinRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        launchSerially {
            try {
                controller.joinRoom(onSuccess, onRoomJoinFailed = { onFailed() })
            } catch (error: Exception) {
                // withContext suspends the serial block until onFailed has returned on the main
                // thread. The stack trace and the log entry are therefore written only after the
                // callback, and the next queued call waits for it too.
                withContext(Dispatchers.Main) { onFailed() }
                error.printStackTrace()
                DyteLogger.error("DyteMeeting::join_room_error ${error.message}", error)
            }
        }
    }

    override fun leaveRoom() {
        launchSerially {
            controller.leaveRoom()
        }
    }

    /**
     * controller.leaveRoom takes no callbacks, so success here means only that the call returned
     * without throwing.
     */
    override fun leaveRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        launchSerially {
            try {
                controller.leaveRoom()
                // Waiting on the main dispatcher keeps the serial queue blocked until onSuccess
                // returns. A join queued after this leave therefore starts only after the caller
                // has handled the success.
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    onFailed()
                }
                DyteLogger.error("DyteMeeting::leave_room_error", error)
            }
        }
    }

    /**
     * Success and failure are dispatched differently. Success uses withContext and holds up the
     * queue until the callback returns. Failure uses MainScope().launch and does not.
     */
    override fun leaveRoom(onRoomLeaveSuccess: () -> Unit, onRoomLeaveFailure: (DyteError) -> Unit) {
        launchSerially {
            try {
                controller.leaveRoom()
                withContext(Dispatchers.Main) { onRoomLeaveSuccess() }
            } catch (error: Exception) {
                DyteLogger.error("DyteMeeting::leave_room_error", error)
                // The caught exception is not handed to the caller. Every failure on this path is
                // reported as Unknown_Error.
                MainScope().launch { onRoomLeaveFailure(DyteError(MeetingErrorCodes.Unknown_Error)) }
            }
        }
    }

    /**
     * Queued like the other lifecycle calls, so a release made after join or leave runs only once
     * those have finished. Exceptions are not caught here.
     */
    override fun release() {
        launchSerially {
            controller.release()
        }
    }

    /**
     * Both callbacks are handed to the controller. A thrown exception is logged here and reported
     * as Unknown_Error.
     */
    override fun release(onReleaseSuccess: () -> Unit, onReleaseFailed: (DyteError) -> Unit) {
        launchSerially {
            try {
                controller.release(onReleaseSuccess, onReleaseFailed)
            } catch (exception: Exception) {
                DyteLogger.error("DyteMeeting::release_error", exception)
                MainScope().launch { onReleaseFailed(DyteError(MeetingErrorCodes.Unknown_Error)) }
            }
        }
    }

    /**
     * Listener methods run on the caller's thread at the moment of the call, not through
     * launchSerially, so they are not queued behind pending lifecycle work. A room listener is
     * registered with both the socket controller and the event controller, and removal below
     * mirrors both registrations.
     */
    override fun addMeetingRoomEventsListener(roomEventListener: DyteMeetingRoomEventsListener) {
        controller.socketController.addMainThreadListener(roomEventListener)
        controller.eventController.addRoomEventListener(roomEventListener)
    }

    override fun removeMeetingRoomEventsListener(roomEventListener: DyteMeetingRoomEventsListener) {
        controller.socketController.removeMainThreadListener(roomEventListener)
        controller.eventController.removeRoomEventListener(roomEventListener)
    }

    /**
     * Self, participant, plugin, waitlist, stage, chat, recording and poll listeners each go to
     * their own controller collection through addMainThreadListener. Removal uses the matching
     * removeMainThreadListener on the same collection.
     */
    override fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        controller.selfEventListeners.addMainThreadListener(selfEventsListener)
    }

    override fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        controller.selfEventListeners.removeMainThreadListener(selfEventsListener)
    }

    override fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.participantEventListener.addMainThreadListener(participantEventsListener)
    }

    override fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.participantEventListener.removeMainThreadListener(participantEventsListener)
    }

    override fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.pluginsEventsListener.addMainThreadListener(pluginEventsListener)
    }

    override fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.pluginsEventsListener.removeMainThreadListener(pluginEventsListener)
    }

    /**
     * Live-stream listeners, like data-update listeners further down, are registered only with the
     * event controller, not with a listener collection.
     */
    override fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        controller.eventController.addLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        controller.eventController.removeLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        controller.waitlistEventsListener.addMainThreadListener(waitlistEventsListener)
    }

    override fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        controller.waitlistEventsListener.removeMainThreadListener(waitlistEventsListener)
    }

    override fun addStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.stageEventListeners.addMainThreadListener(stageEventsListener)
    }

    override fun removeStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.stageEventListeners.removeMainThreadListener(stageEventsListener)
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.chatEventListeners.addMainThreadListener(chatEventsListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.chatEventListeners.removeMainThreadListener(chatEventsListener)
    }

    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.recordingEventListeners.addMainThreadListener(recordingEventsListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.recordingEventListeners.removeMainThreadListener(recordingEventsListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.pollsEventListener.addMainThreadListener(pollEventsListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.pollsEventListener.removeMainThreadListener(pollEventsListener)
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        controller.eventController.addDataUpdateListener(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        controller.eventController.removeDataUpdateListener(dataUpdateListener)
    }

    override fun addChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener) {
        // chatChannelEventListeners is nullable. When it is null the add is skipped silently, and
        // the listener is not kept anywhere to be attached later.
        controller.chatChannelEventListeners?.addMainThreadListener(chatChannelEventsListener)
    }

    override fun removeChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener) {
        // When the collection is null, removal is likewise a silent no-op.
        controller.chatChannelEventListeners?.removeMainThreadListener(chatChannelEventsListener)
    }
}
