// Stand-in for the material components library's swipe behaviour: the settings it holds.
package com.google.android.material.behavior

class SwipeDismissBehavior<V> {
    @JvmField var alphaStartSwipeDistance = 0f
    @JvmField var alphaEndSwipeDistance = 0f
    @JvmField var swipeDirection = 0
}
