// Stand-in for the maker's call-statistics reporter: who reports.
package io.evbenor.callstats.models

/** Identifies the reporting participant. */
data class AuthPayload(val peerId: String)
