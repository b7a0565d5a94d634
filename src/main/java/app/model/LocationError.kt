/*
 * Errors that location requests report: a timeout, or a failure from the JVM side that may be
 * permanent.
 */
package app.model

sealed class LocationError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Timeout(message: String, cause: Throwable? = null) : LocationError(message, cause)

    class JvmError(val permanent: Boolean, message: String) : LocationError(message)
}
