/*
 * Checks TaskHandler's measurement callbacks. It covers forwarding an upload response unchanged,
 * zza routing a message by level and origin to a MeasurementLogger channel and writing its args,
 * and fromString parsing setting status codes. Each logged call builds a fresh initialized logger
 * and returns the last Measurement line as priority and text.
 */
package app.tasks

import android.util.Log
import measurement.CoreHolder
import measurement.MeasurementCore
import measurement.MeasurementLogger
import measurement.SettingStatus
import measurement.UploadHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MeasurementCallbacksTest {
    @Test
    fun forwardLogHandsTheResponseOn() {
        val received = mutableListOf<Any?>()
        val upload = object : UploadHandler {
            override fun handleResponse(source: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?) {
                received.addAll(listOf(source, status, error, body, headers))
            }
        }
        val values = listOf("upload", 500, RuntimeException("x"), byteArrayOf(1), mapOf("a" to "b"))
        // All five arguments reach handleResponse in order and unchanged.
        TaskHandler(upload, 0).forwardLog("upload", 500, values[2] as Throwable, values[3] as ByteArray, values[4] as Map<*, *>)
        assertEquals(values, received)
    }

    private fun logged(level: Int, fromService: Boolean, reported: Boolean, args: List<Any?> = emptyList()): String {
        val handler = TaskHandler(CoreHolder(MeasurementCore(MeasurementLogger(initialized = true))), 0)
        handler.zza(level, "m", args, fromService, reported)
        val line = ShadowLog.getLogsForTag("Measurement").last()
        return "${line.type} ${line.msg}"
    }

    @Test
    fun zzaRoutesEachLevelAndOriginToItsChannel() {
        val e = Log.ERROR
        // Levels 1, 3 and 4 go to debug, info and verbose with no origin prefix here. Levels 2 and
        // 5 go to error and warning. They are tagged [service] when fromService is set, [local]
        // when it is not and the message isn't reported, and go out plain when reported.
        val w = Log.WARN
        assertEquals("${Log.DEBUG} m", logged(1, fromService = false, reported = false))
        assertEquals("$e [service] m", logged(2, fromService = true, reported = true))
        assertEquals("$e [local] m", logged(2, fromService = false, reported = false))
        assertEquals("$e m", logged(2, fromService = false, reported = true))
        assertEquals("${Log.INFO} m", logged(3, fromService = true, reported = false))
        assertEquals("${Log.VERBOSE} m", logged(4, fromService = false, reported = false))
        assertEquals("$w [service] m", logged(5, fromService = true, reported = false))
        assertEquals("$w [local] m", logged(5, fromService = false, reported = false))
        assertEquals("$w m", logged(5, fromService = false, reported = true))
    }

    @Test
    fun zzaWritesTheArgsInTheirFormAndChecksTheLogger() {
        val forms = listOf(listOf(), listOf("a"), listOf("a", 2), listOf("a", 2, null), listOf(1, 2, 3, 4))
        assertEquals(
            listOf("m", "m: a", "m: a, 2", "m: a, 2, null", "m"),
            forms.map { logged(3, fromService = false, reported = false, args = it).substringAfter(' ') }
        )
        val uninitialized = TaskHandler(CoreHolder(MeasurementCore(MeasurementLogger(initialized = false))), 0)
        // An uninitialized logger makes zza throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { uninitialized.zza(1, "m", emptyList(), false, false) }
    }

    @Test
    fun fromStringReadsOneCharacterCodes() {
        for (status in SettingStatus.entries) {
            val handler = TaskHandler.fromString(status.code.toString())
            // Every parsed status yields a handler of type 9 holding the enum as its target.
            assertEquals(9, handler.type)
            assertEquals(status, handler.target)
        }
        // Null, empty, multi-character and unknown codes all fall back to UNINITIALIZED.
        for (code in listOf(null, "", "10", "x")) {
            assertEquals(SettingStatus.UNINITIALIZED, TaskHandler.fromString(code).target)
        }
    }
}
