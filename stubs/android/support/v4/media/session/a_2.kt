// Stand-in for the support library's string helper: joins a string and a number.
package android.support.v4.media.session

object a_2 {
    @JvmStatic
    fun j(text: String, value: Long): String = text + value
}
