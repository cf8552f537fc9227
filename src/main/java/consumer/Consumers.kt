/*
 * Lets a callback receive values through a dynamic proxy that stands in for a
 * java.util.function.Consumer. ConsumerHandler answers the proxy's calls and sends accept to the
 * callback. ConsumerSubscription later removes that same proxy by invoking a remove method
 * reflectively on the object it was registered with.
 */
package consumer

import layout.LayoutCallback
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.jvm.internal.ClassReference

/**
 * Answers for a java.util.function.Consumer proxy: each accepted value, cast to [clazz]'s class, goes to
 * [callback].
 */
class ConsumerHandler(private val clazz: ClassReference, private val callback: LayoutCallback) :
    InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val argCount = args?.size ?: 0
        return when {
            // A value of the wrong class makes cast throw ClassCastException before the callback
            // runs.
            method.name == "accept" && argCount == 1 -> callback.accept(clazz.jClass.cast(args!![0]))
            // Equality and hash go by identity, so the proxy matches only itself when a registry
            // looks it up for removal.
            method.name == "equals" && argCount == 1 -> proxy === args!![0]
            method.name == "hashCode" && argCount == 0 -> System.identityHashCode(proxy)
            method.name == "toString" && argCount == 0 -> "Consumer of ${clazz.jClass.name} for $callback"
            else -> throw UnsupportedOperationException("Unexpected method call $method")
        }
    }
}

/**
 * Unregisters [proxy] from [obj] through [removeMethod].
 */
class ConsumerSubscription(private val removeMethod: Method, private val obj: Any, private val proxy: Any) {
    fun unsubscribe() {
        removeMethod.invoke(obj, proxy)
    }
}
