/*
 * Builds a ProvidedValue of its type from two sources, asking both on every get.
 */
package wiring

import inject.ValueSource
import providers.ProvidedValue

class PairFactory(private val type: Int, private val first: ValueSource, private val second: ValueSource) : ValueSource {
    override fun get(): Any? = ProvidedValue(type, first.get(), second.get())
}
