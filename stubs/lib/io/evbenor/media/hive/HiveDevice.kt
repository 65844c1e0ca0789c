// Stand-in for the maker's SFU media client: the device that makes transports. No real media.
package io.evbenor.media.hive

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope

/** Settings of a [HiveDevice]; the stand-in has none. */
class HiveDeviceOptions

/** Settings of a transport: its ICE servers (unused here: there is no ICE). */
class HiveTransportOptions(val iceServers: List<IceServer>)

/**
 * Makes the send and receive transports. The stand-in's transports do their work in their
 * callers' coroutines, so [scope] is not used; they log through [logger].
 */
class HiveDevice(options: HiveDeviceOptions, scope: CoroutineScope, private val logger: IMediaClientLogger) {
    fun createSendTransport(options: HiveTransportOptions): HiveTransport =
        HiveTransport(RtpTransceiverDirection.SendOnly, logger)

    fun createRecvTransport(options: HiveTransportOptions): HiveTransport =
        HiveTransport(RtpTransceiverDirection.RecvOnly, logger)
}
