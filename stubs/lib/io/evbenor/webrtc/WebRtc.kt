// Stand-in for the maker's WebRTC library: its entry point and the session types of signalling.
// No real media.
package io.evbenor.webrtc

import android.content.Context
import io.webrtc.EglBase
import io.webrtc.PeerConnectionFactory

/**
 * The engine, once [initialize] has run: its [peerConnectionFactory] and the GL context
 * renderers share. The software-codec flags do not matter here: nothing is encoded.
 */
object WebRtc {
    lateinit var peerConnectionFactory: PeerConnectionFactory
        private set
    lateinit var rootEglBase: EglBase
        private set

    fun initialize(forceSoftwareEncoder: Boolean, forceSoftwareDecoder: Boolean) {
        if (::peerConnectionFactory.isInitialized) return
        peerConnectionFactory = PeerConnectionFactory()
        rootEglBase = EglBase()
    }
}

/** The application context, set by the app before media is used. */
object ApplicationContextHolder {
    lateinit var context: Context
}

enum class SessionDescriptionType { Offer, Pranswer, Answer, Rollback }

/** An SDP offer or answer. */
data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

/** A STUN or TURN server. */
class IceServer(val urls: List<String>, val username: String, val credential: String)

/** Direction a transceiver sends and receives media in. */
enum class RtpTransceiverDirection { SendOnly, RecvOnly }

/** Settings of one encoding of a sent track. */
class CommonRtpEncodingParameters {
    var active = true
    var scaleResolutionDownBy: Double? = null
    var bitratePriority = 1.0
}

/** A data channel named [label]. There is no remote end here, so sent bytes go nowhere. */
class DataChannel(val label: String) {
    fun send(data: ByteArray) {}
}
