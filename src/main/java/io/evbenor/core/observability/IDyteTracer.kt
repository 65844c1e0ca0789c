package io.evbenor.core.observability

/**
 * The container's tracer for timing spans of work (see DyteTrace). No trace is taken yet, so it
 * has no members.
 */
internal interface IDyteTracer
