/*
 * Declares recording control where start, stop, pause and resume suspend and return Result<Unit,
 * DyteError>, while getState reads the state without suspending.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result

internal interface IRecordingController {
    suspend fun start(): Result<Unit, DyteError>
    suspend fun stop(): Result<Unit, DyteError>
    suspend fun pause(): Result<Unit, DyteError>
    suspend fun resume(): Result<Unit, DyteError>
    fun getState(): DyteRecordingState
}
