package io.evbenor.core.observability

import kotlinx.serialization.Serializable

/**
 * Who and what the uploaded logs come from. meetingId and organizationId change once the meeting's
 * details are known after init.
 */
@Serializable
data class MeetingMetaData(
    val peerId: String,
    var meetingId: String,
    var organizationId: String,
    val sdkVersion: String,
    val isGuest: Boolean,
    val deviceDetails: String,
    val deviceModel: String,
    val deviceType: String,
    val sdkType: String,
    val deviceBattery: String,
    val deviceOsVersion: String,
)
