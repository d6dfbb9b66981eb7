package app.prinenor.engine

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays Android's part of binding the engine bridge service, which Robolectric leaves to the test. */
fun registerEngineService() {
    val app = RuntimeEnvironment.getApplication()
    val binder = Robolectric.buildService(EngineBridgeService::class.java).create().get().onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineBridgeService::class.java), binder)
}

/** Idles the main looper until [condition] holds. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Calls a module function as JavaScript does and waits for its promise: the value, or the thrown rejection. */
fun AppContext.call(function: String, vararg args: Any?, module: String = "PrineNorEngine"): Any? {
    var outcome: Result<Any?>? = null
    callFunction(module, function, JSONArray(args.map { it ?: org.json.JSONObject.NULL }), PromiseImpl { value, error ->
        outcome = if (error != null) Result.failure(error) else Result.success(value)
    })
    awaitMain { outcome != null }
    return outcome!!.getOrThrow()
}
