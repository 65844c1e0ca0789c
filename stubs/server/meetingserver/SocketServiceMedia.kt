// Host stand-in for the meeting backend: the media signalling of the socket-service path (media
// room join, transports, producers, consumers, selected peers, pinning, host media controls) with
// stand-in SDP answers.
package meetingserver

import media.CreateTransportRequest
import media.CreateTransportResponse
import media.ProducerKind
import media.RenegotiateRequest
import media.SessionDescription
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.KickPeerRequest
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerCloseResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import media.edge.SelectedPeersResponse

/**
 * The socket-service media requests (MediaEvent ids). Runs under [ServerState.lock], called by
 * [SocketService.handle]; returns false for an event it does not serve.
 */
internal class SocketServiceMedia(private val server: MeetingServer) {
    private val events get() = server.events

    fun handle(request: SsRequest): Boolean {
        val peer = request.peer
        val room = request.room
        when (request.event) {
            MediaIds.JOIN_ROOM -> {
                PeerJoinRequest.ADAPTER.decode(request.bytes).display_name.takeIf { it.isNotEmpty() }?.let { peer.displayName = it }
                // A new media join starts from no transports, producers or consumers.
                peer.producers.keys.toList().forEach { closeProducer(peer, it) }
                peer.transports.clear()
                peer.consumers.clear()
                peer.consumedPeers.clear()
                request.reply(null)
            }
            MediaIds.SELF_JOIN_COMPLETE -> {
                val others = mediaPeers(room).filter { it !== peer }
                request.reply(
                    PeerJoinCompleteResponse(
                        room_state = PeerJoinCompleteResponse.RoomState(pinned_peer_ids = listOfNotNull(room.pinnedPeerId)),
                        selected_peers = selectedPeers(room, peer),
                        participants = others.map { SocketServiceProto.roomParticipant(it) },
                    ).encode(),
                )
                if (!peer.mediaJoined) {
                    peer.mediaJoined = true
                    events.announceMediaJoin(peer)
                }
            }
            MediaIds.LEAVE_ROOM -> {
                PeerLeaveRequest.ADAPTER.decode(request.bytes)
                request.reply(PeerLeaveResponse(closed = true).encode())
                events.leave(peer)
            }
            MediaIds.CREATE_WEBRTC_TRANSPORT -> {
                val create = CreateTransportRequest.ADAPTER.decode(request.bytes)
                val transport = Transport(server.state.newId(if (create.consume) "recv" else "send"), create.consume)
                peer.transports[transport.id] = transport
                // The transport is marked connected as soon as it is created, with no ICE or DTLS
                // handshake. A real WebRTC transport only counts as connected after both have
                // completed.
                transport.connected = true
                request.reply(CreateTransportResponse(transport_id = transport.id, description = answer(create.description)).encode())
            }
            MediaIds.RENEGOTIATE_SESSION_DESCRIPTION -> {
                // The answer to the offer for the consumed tracks: it completes the negotiation.
                RenegotiateRequest.ADAPTER.decode(request.bytes).transport_id.let { peer.transports[it]?.connected = true }
            }
            MediaIds.PRODUCE -> {
                val create = ProducerCreateRequest.ADAPTER.decode(request.bytes)
                val producer = Producer(
                    id = server.state.newId("producer"),
                    peerId = peer.peerId,
                    kind = create.kind.lowercase(),
                    screenShare = create.screen_share,
                    paused = create.pause,
                    trackId = create.track_id,
                )
                peer.producers[producer.id] = producer
                request.reply(ProducerCreateResponse(description = answer(create.description), producer_id = producer.id).encode())
                val broadcast = PeerProducerCreateBroadcastResponse(
                    participant_id = peer.peerId,
                    producer_state = SocketServiceProto.producerState(producer),
                ).encode()
                room.ssSend(mediaPeers(room).filter { it !== peer }, MediaIds.PEER_PRODUCER_CREATE_BROADCAST, broadcast)
                if (producer.kind == "audio") selectedPeersChanged(room)
            }
            MediaIds.TOGGLE_PRODUCER -> {
                val toggle = ProducerToggleRequest.ADAPTER.decode(request.bytes)
                val producer = peer.producers[toggle.producerID] ?: return true
                producer.paused = toggle.paused
                request.reply(null)
                toggled(room, peer, producer)
            }
            MediaIds.TOGGLE_CONSUMER -> {
                val toggle = ConsumerToggleRequest.ADAPTER.decode(request.bytes)
                peer.consumers[toggle.consumer_id]?.paused = toggle.pause
                request.reply(null)
            }
            MediaIds.CLOSE_PRODUCER -> {
                val close = ProducerCloseRequest.ADAPTER.decode(request.bytes)
                request.reply(ProducerCloseResponse(description = answer(close.sdp)).encode())
                closeProducer(peer, close.producerId)
            }
            MediaIds.CLOSE_CONSUMER -> {
                ConsumerCloseRequest.ADAPTER.decode(request.bytes).consumer_ids.forEach { peer.consumers.remove(it) }
                request.reply(null)
            }
            MediaIds.CONSUME -> {
                val consume = ConsumePeerRequest.ADAPTER.decode(request.bytes)
                val producing = room.joinedPeers.firstOrNull { it.peerId == consume.peer_id }
                val producers = producing?.producers?.values.orEmpty()
                    .filter { consume.track_id == null || it.id == consume.track_id }
                val infos = producers.associate { producer ->
                    val consumer = peer.consumers.values.firstOrNull { it.producerId == producer.id }
                        ?: Consumer(server.state.newId("consumer"), producer.id, producer.peerId, producer.paused)
                            .also { peer.consumers[it.id] = it }
                    producer.id to ConsumePeerResponse.ConsumerInfo(
                        consumer_id = consumer.id,
                        producer_track = track(producer),
                        producer_state = SocketServiceProto.producerState(producer),
                    )
                }
                producing?.let { peer.consumedPeers.add(it.peerId) }
                request.reply(ConsumePeerResponse(consumer_ids_map = ConsumePeerResponse.ConsumerIdsMap(map = infos)).encode())
            }
            MediaIds.SELECTED_PEER -> request.reply(selectedPeers(room, peer).encode())
            MediaIds.GLOBAL_PIN_PEER -> {
                if (!peer.isHost) return true
                val target = request.payload?.let { GlobalPeerPinningBroadcastResponse.ADAPTER.decode(it).participant_id }
                events.pin(room, target?.takeIf { it.isNotEmpty() })
            }
            MediaIds.KICK_PEER -> {
                if (!peer.isHost) return true
                val target = room.joinedPeers.firstOrNull { it.peerId == KickPeerRequest.ADAPTER.decode(request.bytes).peer_id }
                request.reply(null)
                target?.let { events.kick(it) }
            }
            MediaIds.KICK_ALL -> {
                if (!peer.isHost) return true
                request.reply(null)
                events.kickAll(room)
            }
            MediaIds.HOST_CONTROL_PEER -> {
                // The request names the peer and the kind of producer to pause.
                if (!peer.isHost) return true
                val control = PeerProducerToggleBroadcastResponse.ADAPTER.decode(request.bytes)
                val kind = if (control.producer_state?.kind == ProducerKind.AUDIO) "audio" else "video"
                room.resolve(listOf(control.participant_id)).forEach { target ->
                    target.producers.values.filter { it.kind == kind && !it.screenShare && !it.paused }.forEach { pauseByHost(room, target, it) }
                }
            }
            else -> return false
        }
        return true
    }

    /** The peers whose media join completed. */
    private fun mediaPeers(room: Room) = room.joinedPeers.filter { it.mediaJoined }

    /**
     * Who the media server selects for [viewer]: every other peer with live audio, and the pinned
     * peer as compulsory.
     */
    private fun selectedPeers(room: Room, viewer: Peer?) = SelectedPeersResponse(
        audio_peers = mediaPeers(room).filter { it !== viewer && it.producers.values.any { p -> p.kind == "audio" && !p.paused } }.map { it.peerId },
        compulsory_peers = listOfNotNull(room.pinnedPeerId),
    )

    private fun selectedPeersChanged(room: Room) {
        mediaPeers(room).forEach { it.ss?.send(MediaIds.SELECTED_PEER, null, selectedPeers(room, it).encode()) }
    }

    /** A host paused a producer of [peer]: everyone, the owner too, gets the toggle. */
    private fun pauseByHost(room: Room, peer: Peer, producer: Producer) {
        producer.paused = true
        toggled(room, peer, producer, includeOwner = true)
    }

    private fun toggled(room: Room, peer: Peer, producer: Producer, includeOwner: Boolean = false) {
        peer.room.joinedPeers.forEach { other ->
            other.consumers.values.filter { it.producerId == producer.id }.forEach { it.paused = producer.paused }
        }
        val broadcast = PeerProducerToggleBroadcastResponse(
            participant_id = peer.peerId,
            producer_state = SocketServiceProto.producerState(producer),
        ).encode()
        room.ssSend(mediaPeers(room).filter { includeOwner || it !== peer }, MediaIds.PEER_PRODUCER_TOGGLE_BROADCAST, broadcast)
        if (producer.kind == "audio") selectedPeersChanged(room)
    }

    /** Removes a producer of [peer]; the others close their consumers of it. */
    fun closeProducer(peer: Peer, producerId: String) {
        val room = peer.room
        val producer = peer.producers.remove(producerId) ?: return
        room.joinedPeers.forEach { other -> other.consumers.values.removeAll { it.producerId == producerId } }
        val broadcast = PeerProducerCloseBroadcastResponse(
            participant_id = peer.peerId,
            producer_state = SocketServiceProto.producerState(producer),
        ).encode()
        room.ssSend(mediaPeers(room).filter { it !== peer }, MediaIds.PEER_PRODUCER_CLOSE_BROADCAST, broadcast)
        if (producer.kind == "audio") selectedPeersChanged(room)
    }

    /** The track a producer sends, from its msid "streamId trackId". */
    private fun track(producer: Producer): ConsumePeerResponse.ProducerTrack {
        val msid = producer.trackId.orEmpty().trim().split(' ')
        val trackId = msid.lastOrNull().orEmpty().ifEmpty { producer.id }
        val streamId = if (msid.size > 1) msid.first() else "stream-${producer.peerId}"
        return ConsumePeerResponse.ProducerTrack(track_id = trackId, stream_id = streamId)
    }

    /**
     * A stand-in answer to [offer]: the same session and media sections, each section's direction
     * turned around (what the offer sends is received, and the other way).
     */
    private fun answer(offer: SessionDescription?): SessionDescription {
        // The answer copies only the m=, a=mid and direction lines of the offer, flipping sendonly
        // and recvonly. A WebRTC answer from a real media server must also carry ICE credentials
        // and a DTLS fingerprint, since WebRTC media always runs over ICE and DTLS-SRTP. This one
        // has neither, so it completes the signalling but cannot set up real media.
        val lines = offer?.sdp.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
        val answer = buildString {
            append("v=0\r\n")
            append("o=- ${System.nanoTime()} 1 IN IP4 127.0.0.1\r\n")
            append("s=-\r\nt=0 0\r\n")
            lines.forEach { line ->
                when {
                    line.startsWith("m=") -> append(line).append("\r\nc=IN IP4 127.0.0.1\r\n")
                    line.startsWith("a=mid:") -> append(line).append("\r\n")
                    line == "a=sendonly" -> append("a=recvonly\r\n")
                    line == "a=recvonly" -> append("a=sendonly\r\n")
                    line == "a=sendrecv" || line == "a=inactive" -> append(line).append("\r\n")
                }
            }
        }
        return SessionDescription(target = offer?.target ?: Target.PUBLISHER, type = "answer", sdp = answer)
    }
}
