package providers

import inject.ValueSource
import setup.ComponentContext

class FixedValueFactory(private val value: Any?) : ValueSource {
    override fun get(): Any? = value
}

/**
 * Gives part [index] of its source's context: 0 the file store, 1 the settings cache.
 */
class SelectorFactory(private val source: ValueSource, private val index: Int) : ValueSource {
    override fun get(): Any? {
        val context = source.get() as ComponentContext
        return if (index == 0) context.fileStore else context.settingsCache
    }
}

/**
 * A value that a factory made: its [type] and the [parts] it was made of.
 */
class ProvidedValue(val type: Int, vararg val parts: Any?)
