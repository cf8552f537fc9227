package factories

import inject.ValueSource
import providers.ProvidedValue

class TripleFactory(
    private val first: ValueSource,
    private val second: ValueSource,
    private val third: ValueSource,
    private val type: Int
) : ValueSource {
    override fun zza(): Any? = ProvidedValue(type, first.zza(), second.zza(), third.zza())
}
