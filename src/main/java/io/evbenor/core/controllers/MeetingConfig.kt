/*
 * Holds two flags saying whether audio and video are enabled.
 */
package io.evbenor.core.controllers

data class MeetingConfig(
    val enableAudio:Boolean,
    val enableVideo:Boolean
)
