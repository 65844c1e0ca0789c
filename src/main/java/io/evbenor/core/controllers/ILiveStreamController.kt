/*
 * Starts, stops and loads live stream state, exposing it as livestreamData.
 */
package io.evbenor.core.controllers

internal interface ILiveStreamController {
    suspend fun start()

    suspend fun stop()

    suspend fun loadData()

    val livestreamData: DyteLivestreamData
}
