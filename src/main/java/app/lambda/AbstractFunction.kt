package app.lambda

import callable.Invocable

/**
 * Only subclasses can construct this, and they must also implement Invocable.
 */
abstract class AbstractFunction protected constructor() : kotlin.jvm.internal.h_2(0, null, null, null, 0) , Invocable {
    companion object { const val DEFAULT_ARITY: Int = 0 }
}
