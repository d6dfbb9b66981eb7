/*
 * Stand-in for Expo's module API (expo.modules.kotlin.modules; Expo is the host that loads this
 * app's native module and is not part of this project): Module, the ModuleDefinition DSL that
 * records a module's name, functions, events and lifecycle hooks, and the data it builds. Function
 * and AsyncFunction capture each parameter's type (as Expo's inline functions do), so that the host
 * can convert JavaScript arguments to them; a trailing Promise parameter receives the call's promise.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Module reaches its host through moduleAppContext, which the stub AppContext sets before it calls
 * definition; appContext throws while that is unset, and sendEvent hands events to the context's
 * emit, so they are dropped until the module is attached.
 */
abstract class Module {
    internal var moduleAppContext: AppContext? = null

    val appContext: AppContext
        get() = moduleAppContext ?: throw IllegalStateException("the module is not attached to an app context")

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        moduleAppContext?.emit(this, name, body)
    }
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionDefinition(
    val name: String,
    val isAsync: Boolean,
    val parameterTypes: List<KType>,
    val body: (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, FunctionDefinition>,
    val events: List<String>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
    val onForeground: (() -> Unit)?,
    val onBackground: (() -> Unit)?,
    val onNewIntent: ((Intent) -> Unit)?,
    val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
)

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder(this).apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
open class ModuleDefinitionBuilder(val module: Module?) {
    private var name: String? = null
    private val functions = linkedMapOf<String, FunctionDefinition>()
    private val events = mutableListOf<String>()
    // One listener of each kind: a later one replaces the earlier, as in Expo.
    private var onCreate: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null
    private var onForeground: (() -> Unit)? = null
    private var onBackground: (() -> Unit)? = null
    private var onNewIntent: ((Intent) -> Unit)? = null
    private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

    fun build() = ModuleDefinitionData(
        name ?: module?.javaClass?.simpleName.orEmpty(), functions, events, onCreate, onDestroy,
        onForeground, onBackground, onNewIntent, onActivityResult,
    )

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onForeground = body
    }

    fun OnActivityEntersBackground(body: () -> Unit) {
        onBackground = body
    }

    fun OnNewIntent(body: (Intent) -> Unit) {
        onNewIntent = body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult = body
    }

    fun register(name: String, isAsync: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(name, isAsync, types, body)
    }

    /**
     * This builder has Function only with no parameter or one, and AsyncFunction with up to six,
     * while Expo's builder also takes Function with more parameters.
     */
    @JvmName("FunctionWithoutArgs")
    fun Function(name: String, body: () -> Any?) = register(name, false, emptyList()) { body() }

    inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
        register(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

    @JvmName("AsyncFunctionWithoutArgs")
    fun AsyncFunction(name: String, body: () -> Any?) = register(name, true, emptyList()) { body() }

    inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        register(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

    inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        register(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
        register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R,
    ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4) -> R,
    ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
    ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }
}
