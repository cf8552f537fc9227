// Stand-in for a device's window layout component: keeps its listeners and hands each layout to them.
package androidx.window.extensions.layout

import android.app.Activity
import java.util.function.Consumer

class WindowLayoutComponent {
    private val listeners = mutableListOf<Consumer<Any?>>()

    fun addWindowLayoutInfoListener(activity: Activity, listener: Consumer<Any?>) {
        listeners += listener
    }

    fun removeWindowLayoutInfoListener(listener: Consumer<Any?>) {
        listeners -= listener
    }

    fun onLayoutChanged(layout: Any?) = listeners.toList().forEach { it.accept(layout) }
}
