/*
 * Stand-in for Expo's expo.modules.kotlin.AppContext and its module registry (Expo is the host that
 * loads this app's native module and is not part of this project). It creates each module that the
 * app's module config lists, runs their lifecycle hooks as the React host reports the activity's
 * life, calls a module function by name with JavaScript's (JSON) arguments converted to the
 * declared parameter types, and hands events that modules send to the JavaScript side's listener.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.Executors
import kotlin.reflect.KType
import org.json.JSONArray
import org.json.JSONObject

interface ActivityProvider {
    val currentActivity: Activity?
}

class AppContext(val reactContext: Context?, moduleClassNames: List<String>) {
    @Volatile
    var currentActivity: Activity? = null

    val activityProvider: ActivityProvider? = object : ActivityProvider {
        override val currentActivity get() = this@AppContext.currentActivity
    }
    val permissions: Permissions? = reactContext?.let { Permissions(it) }

    /** The JavaScript side's event listener: (module name, event name, body). */
    @Volatile
    var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

    private val modules: Map<String, Pair<Module, ModuleDefinitionData>> =
        moduleClassNames.mapNotNull { className ->
            val moduleClass = runCatching { Class.forName(className) }
                .onFailure { android.util.Log.w("ExpoModulesCore", "module class $className is not in this build") }
                .getOrNull() ?: return@mapNotNull null
            val module = moduleClass.getDeclaredConstructor().newInstance() as Module
            module.moduleAppContext = this
            val definition = module.definition()
            definition.name to (module to definition)
        }.toMap()

    /** Async functions run one at a time off the main thread, like Expo's modules queue. */
    private val modulesQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }

    fun moduleNames(): Set<String> = modules.keys

    fun emit(module: Module, name: String, body: Map<String, Any?>?) {
        val moduleName = modules.entries.firstOrNull { it.value.first === module }?.key ?: return
        eventListener?.invoke(moduleName, name, body)
    }

    fun onCreate() = each { it.onCreate?.invoke() }

    fun onHostResume(activity: Activity) {
        currentActivity = activity
        each { it.onForeground?.invoke() }
    }

    fun onHostPause() = each { it.onBackground?.invoke() }

    fun onNewIntent(intent: Intent) = each { it.onNewIntent?.invoke(intent) }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        each { it.onActivityResult?.invoke(activity, payload) }
    }

    fun onDestroy() {
        each { it.onDestroy?.invoke() }
        modulesQueue.shutdown()
    }

    private fun each(block: (ModuleDefinitionData) -> Unit) = modules.values.forEach { block(it.second) }

    /**
     * Calls [function] of [moduleName] with [args]; the promise settles with the function's value,
     * or is handed to a function that takes it, and a throw rejects it.
     */
    fun callFunction(moduleName: String, function: String, args: JSONArray, promise: Promise) {
        val definition = modules[moduleName]?.second
            ?: return promise.reject(CodedException("ERR_MODULE_NOT_FOUND", "no such module: $moduleName", null))
        val target = definition.functions[function]
            ?: return promise.reject(CodedException("ERR_FUNCTION_NOT_FOUND", "no function $function in $moduleName", null))
        val types = target.parameterTypes
        val takesPromise = types.lastOrNull()?.classifier == Promise::class
        val call = Runnable {
            try {
                val count = if (takesPromise) types.size - 1 else types.size
                if (args.length() > count) throw CodedException("ERR_INVALID_ARGS", "$function takes $count arguments", null)
                val values = Array(types.size) { index ->
                    if (takesPromise && index == count) promise else convert(args.opt(index), types[index], index)
                }
                val result = target.body(values)
                if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
            } catch (e: CodedException) {
                promise.reject(e)
            } catch (e: Throwable) {
                promise.reject(CodedException("ERR_FUNCTION_CALL", e.message ?: e.javaClass.name, e))
            }
        }
        if (target.isAsync) modulesQueue.execute(call) else call.run()
    }

    private fun convert(value: Any?, type: KType, index: Int): Any? {
        if (value == null || value == JSONObject.NULL) {
            if (type.isMarkedNullable) return null
            throw CodedException("ERR_ARGUMENT_CAST", "argument $index cannot be null", null)
        }
        return try {
            when (type.classifier) {
                String::class -> value as String
                Boolean::class -> value as Boolean
                Int::class -> (value as Number).toInt()
                Long::class -> (value as Number).toLong()
                Double::class -> (value as Number).toDouble()
                Array::class -> (value as JSONArray).let { array ->
                    Array(array.length()) { array.opt(it).takeUnless { item -> item == JSONObject.NULL } }
                }
                else -> value
            }
        } catch (e: ClassCastException) {
            throw CodedException("ERR_ARGUMENT_CAST", "argument $index cannot be cast to $type", e)
        }
    }
}
