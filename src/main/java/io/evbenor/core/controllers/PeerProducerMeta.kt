/*
 * Mutable record of one producer's id, kind, paused and screen-share flags, and its peer.
 */
package io.evbenor.core.controllers

data class PeerProducerMeta(
    var producerId: String,
    var kind: String,
    var paused: Boolean,
    var screenShare: Boolean,
    var peerId: String
)
