package inject

interface ValueSource {
    fun get(): Any?
}

/**
 * Asks its source once, under a lock, and then gives that same value.
 */
class Memoized private constructor(source: ValueSource) : ValueSource {
    private val value by lazy { source.get() }

    override fun get(): Any? = value

    companion object {
        @JvmStatic
        fun wrap(source: ValueSource): ValueSource = Memoized(source)
    }
}
