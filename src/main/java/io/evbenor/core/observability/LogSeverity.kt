package io.evbenor.core.observability

/**
 * Level of a log entry. Lowercase, because the name is what the log upload carries.
 */
internal enum class LogSeverity {
    /**
     * Keep these lowercase. Renaming one changes the level text every upload sends.
     */
    info,
    warn,
    error,
    debug,
}
