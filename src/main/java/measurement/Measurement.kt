/*
 * Routes measurement log lines to android.util.Log. MeasurementLogger offers one LogChannel per
 * priority and origin. Each channel formats a message with up to three values and prints it under
 * its tag. MeasurementCore.checkInitialized refuses a logger that is not marked initialized. The
 * file also declares the upload-response callbacks and the one-character setting status codes.
 */
package measurement

import android.util.Log

class CoreHolder(val core: Any?)

class MeasurementCore(val logger: MeasurementLogger) {
    companion object {
        @JvmStatic
        fun checkInitialized(logger: MeasurementLogger) {
            if (!logger.initialized) throw IllegalStateException("Component not initialized")
        }
    }
}

/**
 * The measurement log's channels, by priority and origin.
 */
class MeasurementLogger(val initialized: Boolean) {
    val debug = LogChannel(Log.DEBUG)
    val verbose = LogChannel(Log.VERBOSE)
    val info = LogChannel(Log.INFO)
    val warning = LogChannel(Log.WARN)
    val localWarning = LogChannel(Log.WARN, "local")
    val serviceWarning = LogChannel(Log.WARN, "service")
    val error = LogChannel(Log.ERROR)
    val localError = LogChannel(Log.ERROR, "local")
    val serviceError = LogChannel(Log.ERROR, "service")
}

/**
 * Writes lines to android.util.Log at [priority], each with its [origin] when it has one.
 */
class LogChannel(private val priority: Int, private val origin: String? = null, private val tag: String = "Measurement") {
    fun log(message: String?) = write(message)

    fun logValue(value: Any?, message: String?) = write(message, value)

    fun logPair(message: String?, a: Any?, b: Any?) = write(message, a, b)

    fun logTriple(message: String?, a: Any?, b: Any?, c: Any?) = write(message, a, b, c)

    private fun write(message: String?, vararg values: Any?) {
        // An origin shows as a bracketed prefix, so a local warning "m" prints as "[local] m".
        val prefix = if (origin == null) "" else "[$origin] "
        // With values, joinToString puts ": " before the first value and ", " between values, so
        // ("a", 2) gives "m: a, 2". A null value or message prints as null.
        val suffix = if (values.isEmpty()) "" else values.joinToString(", ", ": ")
        Log.println(priority, tag, prefix + message + suffix)
    }
}

interface NetworkCallback {
    fun forwardLog(source: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}

/**
 * Takes an upload's response; the caller hands it in.
 */
interface UploadHandler {
    fun handleResponse(source: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}

enum class SettingStatus(val code: Char) {
    UNINITIALIZED('-'),
    DENIED('0'),
    GRANTED('1')
}

object SettingStatusCodes {
    @JvmStatic
    fun fromChar(code: Char): SettingStatus =
        SettingStatus.entries.firstOrNull { it.code == code } ?: SettingStatus.UNINITIALIZED
}
