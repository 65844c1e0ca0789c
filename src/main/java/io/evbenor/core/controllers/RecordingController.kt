/*
 * Tracks a meeting recording's state and drives start, pause, resume and stop through an API
 * client, returning each outcome as a Result and notifying listeners. Every state change goes
 * through updateState, which stores the new state and then emits a state-updated event. Subclasses
 * implement setupEvents, which runs from init, and call the protected onRecording hooks when the
 * recording peer joins, leaves or pauses. Each command checks the canRecord flag first, then the
 * current state, and fetches the active recording's info if none is held yet. On an exception it
 * rolls the state back and emits an error event.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.PresetEditorErrorCodes
import io.evbenor.core.Result
import io.evbenor.core.Result.Failure
import io.evbenor.core.Result.Success
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.CoroutineScope

/**
 * canRecord gates each of the four commands before any state check; scope is protected so
 * subclasses can reach it.
 */
internal abstract class RecordingController(
    private val apiClient: IApiClient,
    private val canRecord: Boolean,

    protected val scope: CoroutineScope
) : EventEmitter<DyteRecordingEventsListener>(), IRecordingController {
    /**
     * Set by start, or fetched lazily by pause, resume or stop; the isInitialized checks avoid the
     * exception Kotlin throws when an unset lateinit is read.
     */
    private lateinit var recordingInfo: RecordingInfo

    /**
     * Starts at IDLE and changes only through updateState.
     */
    private var recordingState: DyteRecordingState = DyteRecordingState.IDLE

    /**
     * setupEvents runs only from here, so subclass event handling is not set up until init is
     * called.
     */
    fun init() {
        setupEvents()
    }

    abstract fun setupEvents()

    override suspend fun start(): Result<Unit, DyteError> {
        if (!canRecord) {
            return Failure(DyteError(PresetEditorErrorCodes.Record_Permission_Not_Given))
        }
        try {
            // A successful start leaves the state at STARTING; it reaches RECORDING only when
            // onRecordingPeerJoined fires.
            updateState(DyteRecordingState.STARTING)
            recordingInfo = apiClient.startRecording()
        } catch (e: Exception) {
            DyteLogger.error("RecordingController::start", e)
            updateState(DyteRecordingState.IDLE)
            emitEvent {
                it.onMeetingRecordingStartError(e)
            }
            return Failure(DyteError(
                PresetEditorErrorCodes.Recording_Start_Exception,
                e.message ?: "Unknown exception occurs"
            ))
        }
        return Success(Unit)
    }

    override suspend fun pause(): Result<Unit, DyteError> {
        DyteLogger.info("DyteRecording::pause::")
        if (!canRecord) {
            DyteLogger.info("DyteRecording::pause::not_permitted")
            return Failure(DyteError(PresetEditorErrorCodes.Record_Permission_Not_Given))
        }
        // Pause is accepted only from RECORDING; from PAUSED or STARTING it fails with
        // No_Active_Recording_Found and makes no API call.
        if (recordingState != DyteRecordingState.RECORDING) {
            DyteLogger.info("DyteRecording::pause::not_recording")
            return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
        }
        try {
            // Covers a recording this instance did not start, such as one begun elsewhere before
            // it was created.
            if (!::recordingInfo.isInitialized) {
                recordingInfo = apiClient.getActiveRecording()
            }
            // Checked again because the hooks can change the state while getActiveRecording is
            // suspended.
            if (recordingState != DyteRecordingState.RECORDING) {
                return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
            }
            // Pause reuses STOPPING as its transient state; a failure returns the state to
            // RECORDING.
            updateState(DyteRecordingState.STOPPING)
            apiClient.pauseRecording(recordingInfo)
            updateState(DyteRecordingState.PAUSED)
        } catch (e: Exception) {
            DyteLogger.error("DyteRecording::pause", e)
            updateState(DyteRecordingState.RECORDING)
            emitEvent {
                it.onMeetingRecordingPauseError(e)
            }
            return Failure(DyteError(
                PresetEditorErrorCodes.Recording_Pause_Exception,
                e.message ?: "Unknown exception occurs"
            ))
        }

        return Success(Unit)
    }

    override suspend fun resume(): Result<Unit, DyteError> {
        DyteLogger.info("DyteRecording::resume::")
        if (!canRecord) {
            DyteLogger.info("DyteRecording::resume::not_permitted")
            return Failure(DyteError(PresetEditorErrorCodes.Record_Permission_Not_Given))
        }
        // Resume is accepted from IDLE or PAUSED, so with no recording info held it may still
        // succeed if the API reports an active recording.
        if (recordingState != DyteRecordingState.IDLE && recordingState != DyteRecordingState.PAUSED) {
            DyteLogger.info("DyteRecording::resume::nothing to resume")

            return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
        }
        try {
            if (!::recordingInfo.isInitialized) {
                recordingInfo = apiClient.getActiveRecording()
            }
            if (recordingState != DyteRecordingState.IDLE && recordingState != DyteRecordingState.PAUSED) {
                return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
            }

            updateState(DyteRecordingState.STARTING)
            apiClient.resumeRecording(recordingInfo)
            updateState(DyteRecordingState.RECORDING)
        } catch (e: Exception) {
            DyteLogger.error("DyteRecording::resume", e)
            // A failure resets the state to IDLE even when resume was called from PAUSED.
            updateState(DyteRecordingState.IDLE)
            emitEvent {
                it.onMeetingRecordingResumeError(e)
            }
            return Failure(
                DyteError(
                    PresetEditorErrorCodes.Recording_Resume_Exception,
                    e.message ?: "Unknown exception occurs"
                )
            )
        }
        return Success(Unit)
    }

    override suspend fun stop(): Result<Unit, DyteError> {
        DyteLogger.info("DyteRecording::stop::")

        if (!canRecord) {
            DyteLogger.info("DyteRecording::stop::not_permitted")
            return Failure(DyteError(PresetEditorErrorCodes.Record_Permission_Not_Given))
        }
        if (recordingState != DyteRecordingState.RECORDING) {
            return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
        }
        try {
            if (!::recordingInfo.isInitialized) {
                recordingInfo = apiClient.getActiveRecording()
            }
            if (recordingState != DyteRecordingState.RECORDING) {
                return Failure(DyteError(PresetEditorErrorCodes.No_Active_Recording_Found))
            }

            updateState(DyteRecordingState.STOPPING)
            apiClient.stopRecording(recordingInfo)
            // A successful stop sets IDLE directly without the ended event; onRecordingPeerLeft
            // may later set IDLE again and emit it.
            updateState(DyteRecordingState.IDLE)
        } catch (e: Exception) {
            DyteLogger.error("DyteRecording::stop", e)
            // A failed stop restores RECORDING, the only state stop accepts.
            updateState(DyteRecordingState.RECORDING)
            emitEvent {
                it.onMeetingRecordingStopError(e)
            }
            return Failure(DyteError(
                PresetEditorErrorCodes.Recording_Stop_Exception,
                e.message ?: "Unknown exception occurs"
            ))
        }
        return Success(Unit)
    }

    override fun getState(): DyteRecordingState {
        return recordingState
    }

    /**
     * The state is stored before listeners run, so getState called inside a callback returns the
     * new value.
     */
    private fun updateState(newState: DyteRecordingState) {
        recordingState = newState
        emitEvent {
            it.onMeetingRecordingStateUpdated(newState)
        }
    }

    protected fun onRecordingPeerJoined() {
        DyteLogger.info("DyteRecording::onRecordingPeerJoined::")
        // The state event is emitted before the started event, so listeners see RECORDING when
        // onMeetingRecordingStarted runs.
        updateState(DyteRecordingState.RECORDING)
        emitEvent {
            it.onMeetingRecordingStarted()
        }
    }

    protected fun onRecordingPeerLeft() {
        DyteLogger.info("DyteRecording::onRecordingPeerLeft::")
        updateState(DyteRecordingState.IDLE)
        emitEvent {
            it.onMeetingRecordingEnded()
        }
    }

    /**
     * As in the other hooks, the state event precedes the lifecycle event; here listeners receive
     * onMeetingRecordingEnded after the PAUSED update.
     */
    protected fun onRecordingPaused() {
        DyteLogger.info("DyteRecording::onRecordingPaused::")
        updateState(DyteRecordingState.PAUSED)
        emitEvent {
            it.onMeetingRecordingEnded()
        }
    }
}
