/*
 * Stand-ins under shortened names for kotlinx.coroutines, handing on to it: W0_2.b is SupervisorJob,
 * e0_2.b the IO dispatcher, U0 adds two contexts, P_2.a makes a CoroutineScope and i_2.d launches a
 * block in a scope.
 */
package ec

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CoroutineContextShim(val context: CoroutineContext) {
    /** plus */
    fun U0(other: CoroutineContextShim) = CoroutineContextShim(context + other.context)
}

object W0_2 {
    fun b(parent: Job?, mask: Int, marker: Any?) = CoroutineContextShim(SupervisorJob(parent))
}

object e0_2 {
    fun b() = CoroutineContextShim(Dispatchers.IO)
}

object P_2 {
    fun a(context: CoroutineContextShim): CoroutineScope = CoroutineScope(context.context)
}

object i_2 {
    fun d(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: () -> Any?, mask: Int, marker: Any?): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { block() }
}
