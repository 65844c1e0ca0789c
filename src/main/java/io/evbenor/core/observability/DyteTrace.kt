/*
 * Holds one trace's id and start time, plus its end and processed state.
 */
package io.evbenor.core.observability

data class DyteTrace(
  val id: String, val startedAt: Long, var endedAt: Long = -1, var isProcessed: Boolean = false
)
