// Stand-in for the material components library's swipe behaviour: the settings it holds.
package com.google.android.material.behavior

class SwipeDismissBehavior<V> {
    @JvmField var f = 0f
    @JvmField var g = 0f
    @JvmField var d = 0
}
