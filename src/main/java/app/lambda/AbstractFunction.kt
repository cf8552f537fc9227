/*
 * Declares a protected-constructor function-reference base with arity zero that also implements
 * Invocable.
 */
package app.lambda

import callable.Invocable
import kotlin.jvm.internal.FunctionReferenceImpl

abstract class AbstractFunction protected constructor() : FunctionReferenceImpl(DEFAULT_ARITY, null, null, null, 0), Invocable {
    companion object { const val DEFAULT_ARITY: Int = 0 }
}
