package io.evbenor.core

/**
 * Codes for host actions on other participants, in the 6000 range. No code is raised yet; only
 * DyteError's constructors take this type.
 */
enum class HostControlErrorCodes(val code: Int, val description: String)
