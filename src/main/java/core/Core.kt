package core

import java.util.concurrent.ConcurrentHashMap

/**
 * An app, created under its name; [named] finds it again.
 */
class CoreApp(name: String) {
    init {
        apps[name] = this
    }

    companion object {
        private val apps = ConcurrentHashMap<String, CoreApp>()

        @JvmStatic
        fun named(name: String): CoreApp = apps[name] ?: throw IllegalStateException("CoreApp $name doesn't exist")
    }
}

class CoreException(message: String?) : Exception(message)
