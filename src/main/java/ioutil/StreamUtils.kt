package ioutil

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object StreamUtils {
    @JvmStatic
    fun readFully(input: InputStream): String = input.reader().readText()

    /**
     * Closes [closeable] unless it is null, logging [message] when closing fails.
     */
    @JvmStatic
    fun closeOrLog(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("StreamUtils", message, e)
        }
    }
}
