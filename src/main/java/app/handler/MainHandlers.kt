package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.InvocationTargetException

/**
 * Creates asynchronous [Handler]s and wraps the one bound to the main looper.
 */
object MainHandlers {

    /**
     * Null if the main handler cannot be built, because runCatching stops reflection failures from
     * aborting object initialization.
     */
    private val mainHandler: HandlerWrapper? =
        runCatching { HandlerWrapper(createMainHandler(Looper.getMainLooper())) }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Returns an asynchronous [Handler] for [looper], falling back to a plain one
     * when the hidden asynchronous constructor is not available.
     */
    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createMainHandler(looper: Looper): Handler =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the static createAsync factory is called reflectively, and its
            // exceptions reach the caller.
            Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            // Older releases use the hidden constructor with async set to true; only a missing
            // constructor falls back to a synchronous Handler.
            try {
                Handler::class.java
                    .getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                    .newInstance(looper, null, true)
            } catch (_: NoSuchMethodException) {
                Handler(looper)
            }
        }
}
