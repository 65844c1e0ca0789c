// Stand-in for the maker's SFU media client: reads and writes the plain SDP text its stand-in
// transports exchange (session lines, then per media an m-line and its a-lines).
package io.evbenor.media.utils.sdp

/** SDP read into its media sections. */
class ParsedSdp(val media: List<Media>) {
    /** One media section: [type] from its m-line ("audio", "video"), [msid] from "a=msid:". */
    data class Media(val type: String, val msid: String?)
}

object SDPUtils {
    fun parse(sdp: String): ParsedSdp {
        val media = mutableListOf<ParsedSdp.Media>()
        for (line in sdp.lines().map { it.trim() }) {
            when {
                line.startsWith("m=") -> media.add(ParsedSdp.Media(line.substring(2).substringBefore(' '), null))
                line.startsWith("a=msid:") && media.isNotEmpty() ->
                    media[media.lastIndex] = media.last().copy(msid = line.substring("a=msid:".length))
            }
        }
        return ParsedSdp(media)
    }

    /** SDP text for [media], each section marked [direction] ("sendonly", "recvonly"). */
    internal fun write(media: List<ParsedSdp.Media>, direction: String, version: Int): String =
        buildString {
            append("v=0\r\no=- 0 $version IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            media.forEachIndexed { i, m ->
                append("m=${m.type} 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=$direction\r\n")
                if (m.msid != null) append("a=msid:${m.msid}\r\n")
            }
        }
}
