/*
 * Holds the SDK version and a debug flag settable only from inside.
 */
package defaults

internal object BuildKonfig {
    val sdkVersion: String = "1.34.5"
    var debuggable: Boolean = false
        private set
}
