/*
 * Exposes meeting details read-only by delegating each property to MetaController, so every read
 * returns what the controller holds at that moment; syncTab is the only call that passes data
 * back.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType

class DyteMeta internal constructor(private val metaController: MetaController) {

    @Deprecated("Use meetingName")
    val roomName: String
        get() = metaController.roomName

    /**
     * Reads the controller's roomName, so it returns the same value as the deprecated roomName.
     */
    val meetingId: String
        get() = metaController.roomName

    val meetingTitle: String
        get() = metaController.meetingTitle

    val meetingStartedTimestamp: String
        get() = metaController.meetingStartedTimestamp

    val meetingType: DyteMeetingType
        get() = metaController.meetingType

    val authToken: String
        get() = metaController.authToken

    val meetingConfig:MeetingConfig
        get() = metaController.meetingConfig

    val meetingState:DyteMeetingState
        get() = metaController.meetingState

    /**
     * Carries four entries, with the meeting type as its enum name; token, config and state are
     * left out.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "roomName" to roomName,
            "meetingTitle" to meetingTitle,
            "meetingStartedTimestamp" to meetingStartedTimestamp,
            "meetingType" to meetingType.name
        )
    }

    fun syncTab(id: String, tabType: ActiveTabType) {
        metaController.syncTab(id, tabType)
    }
}
