/*
 * Checks arguments and returns them, throwing on a null or empty string, or on a null reference.
 */
package checks

object Guards {
    @JvmStatic
    fun requireNonEmpty(value: String?): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null")
        return value
    }

    @JvmStatic
    fun <T> requireNonNull(value: T?): T = value ?: throw NullPointerException("null reference")
}
