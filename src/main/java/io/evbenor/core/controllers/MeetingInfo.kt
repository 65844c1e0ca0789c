/*
 * Bundles the auth token, config and base URL with internal meeting details set after
 * construction.
 */
package io.evbenor.core.controllers

data class MeetingInfo(
    val authToken:String,
    val config: MeetingConfig,
    val baseUrl:String
){
    internal var isV2Meeting:Boolean = false
    internal var meetingId:String? = null
    internal var roomName:String? = null
    internal var viewType:String = "GROUP_CALL"
    internal var meetingTitle:String? = null
    internal var meetingStartedAt:String? = null

    /**
     * V2 meetings use meetingId, others use roomName; a null chosen field gives an empty string.
     */
    fun getRoomName():String {
        return if(isV2Meeting) meetingId ?: "" else roomName ?: ""
    }
}
