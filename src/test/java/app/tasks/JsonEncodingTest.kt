/*
 * Checks TaskHandler's JSON output. It uses an EncoderConfig with an object encoder for Point, a
 * value encoder for Money and a fallback that writes one flag field. The cases cover full
 * payloads, null handling, the fallback and writing into a supplied writer.
 */
package app.tasks

import java.io.StringWriter
import jsonencoding.EncoderConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonEncodingTest {
    private class Point(val x: Int, val y: Int)
    private class Money(val cents: Long)
    private class Unknown

    /**
     * Point writes x and y as fields, Money collapses to its cents, and any other class gets
     * {"fallback":true}.
     */
    private fun handler(ignoreNulls: Boolean) = TaskHandler(
        EncoderConfig(
            mapOf(Point::class.java to { value, context -> context.add("x", (value as Point).x).add("y", value.y) }),
            mapOf(Money::class.java to { value -> (value as Money).cents }),
            { _, context -> context.add("fallback", true) },
            ignoreNulls
        ),
        0
    )

    /**
     * Covers strings that need escapes, numbers, booleans, a list holding an array, a nested map,
     * a null, and both encoder kinds.
     */
    private val payload = mapOf(
        "text" to "quote \" slash \\ line\n",
        "number" to 2.5,
        "flag" to true,
        "list" to listOf(1, "two", arrayOf(3)),
        "nested" to mapOf("inner" to 1),
        "none" to null,
        "point" to Point(1, 2),
        "money" to Money(250)
    )

    @Test
    fun toJsonStringWritesEveryKindOfValue() {
        val json = JSONObject(handler(ignoreNulls = false).toJsonString(payload))
        assertEquals("quote \" slash \\ line\n", json.getString("text"))
        assertEquals(2.5, json.getDouble("number"), 0.0)
        assertTrue(json.getBoolean("flag"))
        assertEquals(JSONArray("[1,\"two\",[3]]").toString(), json.getJSONArray("list").toString())
        assertEquals(1, json.getJSONObject("nested").getInt("inner"))
        // Without ignoreNulls the key is written with a JSON null, so both has and isNull are
        // true.
        assertTrue(json.isNull("none") && json.has("none"))
        assertEquals("{\"x\":1,\"y\":2}", json.getJSONObject("point").toString())
        assertEquals(250, json.getInt("money"))
    }

    @Test
    fun ignoreNullsAndTheFallbackEncoder() {
        // With ignoreNulls the null field is left out entirely.
        assertFalse(JSONObject(handler(ignoreNulls = true).toJsonString(payload)).has("none"))
        assertEquals("{\"fallback\":true}", handler(ignoreNulls = false).toJsonString(Unknown()))
    }

    @Test
    fun writeJsonWritesIntoTheWriterAndFlushesIt() {
        var flushed = false
        val writer = object : StringWriter() {
            override fun flush() {
                flushed = true
            }
        }
        // A top-level list goes out as an array; Money(5) becomes 5 and null stays null.
        handler(ignoreNulls = false).writeJson(listOf(Money(5), null), writer)
        assertEquals("[5,null]", writer.toString())
        // The writer's flush is called once writing is done.
        assertTrue(flushed)
    }
}
