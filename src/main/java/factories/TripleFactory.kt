/*
 * Builds a ProvidedValue of its type from three sources, asking all three on every get.
 */
package factories

import inject.ValueSource
import providers.ProvidedValue

class TripleFactory(
    private val first: ValueSource,
    private val second: ValueSource,
    private val third: ValueSource,
    private val type: Int
) : ValueSource {
    override fun get(): Any? = ProvidedValue(type, first.get(), second.get(), third.get())
}
