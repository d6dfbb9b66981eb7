/*
 * Stand-in for Expo's expo.modules.kotlin.Promise (Expo is the host that loads this app's native
 * module and is not part of this project): settles a JavaScript call once, with a value or an
 * error.
 */
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
    fun resolve(value: Any? = null)

    fun reject(code: String, cause: Throwable?)

    /** A CodedException keeps its code; any other exception is rejected under a generic code. */
    fun reject(exception: Throwable)
}

/** The host's promise: the first settlement goes to [onSettled] (value, or null and the error), later ones are dropped. */
class PromiseImpl(private val onSettled: (Any?, CodedException?) -> Unit) : Promise {
    private val settled = java.util.concurrent.atomic.AtomicBoolean()

    override fun resolve(value: Any?) {
        if (settled.compareAndSet(false, true)) onSettled(value, null)
    }

    override fun reject(code: String, cause: Throwable?) =
        reject(CodedException(code, cause?.message ?: code, cause))

    override fun reject(exception: Throwable) {
        val coded = exception as? CodedException ?: CodedException("ERR_UNEXPECTED", exception.message, exception)
        if (settled.compareAndSet(false, true)) onSettled(null, coded)
    }
}
