package callable

/**
 * A function object of no arguments.
 */
interface Invocable {
    fun invoke(): Any?
}
