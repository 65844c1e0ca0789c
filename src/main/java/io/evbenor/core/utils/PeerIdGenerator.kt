package io.evbenor.core.utils

import io.evbenor.core.platform.IDytePlatformUtils

/**
 * Makes the local peer's id: a fresh platform UUID on every call.
 */
internal class PeerIdGenerator(private val platformUtils: IDytePlatformUtils) {
    /**
     * Never cached: two calls give two ids, so keep the one that was sent.
     */
    fun generate(): String = platformUtils.getUuid()
}
