/*
 * String predicate that is true for ids absent from the map's keys; the Boolean values are never
 * read.
 */
package io.evbenor.core.controllers

private class UnknownPeerIdFilter(private val peerIdMap: Map<String, Boolean>) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = !peerIdMap.containsKey(it)
}
