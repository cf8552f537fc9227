package jsonencoding

import android.util.JsonWriter
import java.io.Writer

/** Writes a value's named fields through [JsonEncoderContext.add]. */
typealias ObjectEncoder = (Any, JsonEncoderContext) -> Unit

/** Gives the one value that stands for a value in JSON. */
typealias ValueEncoder = (Any) -> Any?

class EncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder>,
    val fallbackEncoder: ObjectEncoder,
    val ignoreNulls: Boolean
)

/**
 * Writes values as JSON into [writer]: plain values, maps, collections and arrays itself, any other value
 * through the encoder registered for its class, else through [fallbackEncoder].
 */
class JsonEncoderContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean
) {
    private val json = JsonWriter(writer)

    fun encode(value: Any?): JsonEncoderContext {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                value.forEach { (name, field) -> add(name.toString(), field) }
                json.endObject()
            }
            is Collection<*> -> array(value)
            is Array<*> -> array(value.asList())
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) return encode(valueEncoder(value))
                json.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                json.endObject()
            }
        }
        return this
    }

    /** Writes a named field; with ignoreNulls a null field is left out. */
    fun add(name: String, value: Any?): JsonEncoderContext {
        if (value != null || !ignoreNulls) {
            json.name(name)
            encode(value)
        }
        return this
    }

    fun finish() = json.flush()

    private fun array(values: Collection<*>) {
        json.beginArray()
        values.forEach { encode(it) }
        json.endArray()
    }
}
