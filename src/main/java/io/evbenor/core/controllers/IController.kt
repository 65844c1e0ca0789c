/*
 * Declares the meeting lifecycle of init from either meeting-info model, join, leave and release,
 * plus the feature objects exposed for the session.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteSelfParticipant

internal interface IController {
    /**
     * Both init overloads report their outcome through optional callbacks that default to null, so
     * callers may omit either one.
     */
    suspend fun init(
        dyteMeetingInfoV2: DyteMeetingInfoV2,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((DyteError) -> Unit)? = null,
    )

    suspend fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((DyteError) -> Unit)? = null,
    )

    suspend fun joinRoom()

    /**
     * This variant reports the join outcome through two lambdas, and both are required, unlike the
     * callbacks of init.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit)

    suspend fun leaveRoom()

    /**
     * Release mirrors init, with optional success and failure callbacks that are each null by
     * default.
     */
    suspend fun release(
        onReleaseSuccess: (() -> Unit)? = null,
        onReleaseFailed: ((DyteError) -> Unit)? = null,
    )

    val self: DyteSelfParticipant

    val recording: DyteRecording

    val chat: DyteChat

    val polls: DytePoll

    val meta: DyteMeta

    val plugins: DytePlugins

    val liveStream: DyteLiveStream
}
