package inject

interface ValueSource {
    fun zza(): Any?
}

/**
 * Asks its source once, under a lock, and then gives that same value.
 */
class Memoized private constructor(source: ValueSource) : ValueSource {
    private val value by lazy { source.zza() }

    override fun zza(): Any? = value

    companion object {
        @JvmStatic
        fun wrap(source: ValueSource): ValueSource = Memoized(source)
    }
}
