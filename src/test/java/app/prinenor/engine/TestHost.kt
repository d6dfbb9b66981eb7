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
internal fun registerEngineService(): org.robolectric.android.controller.ServiceController<EngineBridgeService> {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(EngineBridgeService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineBridgeService::class.java), service.get().onBind(Intent()))
    return service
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

/** The launched app: MainActivity through its lifecycle, the host's app context, and the module events seen. */
internal class LaunchedApp(intent: Intent? = null, bindable: Boolean = true) {
    private val service = registerEngineService()

    init {
        val app = RuntimeEnvironment.getApplication()
        if (!bindable) shadowOf(app).declareComponentUnbindable(ComponentName(app, EngineBridgeService::class.java))
    }

    val activity: org.robolectric.android.controller.ActivityController<app.prinenor.android.MainActivity> =
        Robolectric.buildActivity(app.prinenor.android.MainActivity::class.java, intent).setup()
    val context: AppContext = (RuntimeEnvironment.getApplication() as com.facebook.react.ReactApplication).reactHost.appContext!!
    val events: MutableList<Pair<String, Map<String, Any?>?>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        context.eventListener = { _, name, body -> events += name to body }
    }

    fun call(function: String, vararg args: Any?) = context.call(function, *args)

    /** The rejection of a call as "code: message". */
    fun failure(function: String, vararg args: Any?): String =
        (runCatching { call(function, *args) }.exceptionOrNull() as? expo.modules.kotlin.exception.CodedException)
            ?.let { "${it.code}: ${it.message}" } ?: throw AssertionError("$function was not rejected")

    fun eventNames() = synchronized(events) { events.map { it.first } }

    /** Calls without waiting; the promise's outcome lands in the returned holder. */
    fun start(function: String, vararg args: Any?): Array<Any?> {
        val outcome = arrayOf<Any?>("pending")
        context.callFunction("PrineNorEngine", function, JSONArray(args.toList()), PromiseImpl { value, error -> outcome[0] = error ?: value })
        return outcome
    }

    fun answerPicker(resultCode: Int, data: Intent?): Intent {
        awaitMain { shadowOf(activity.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity.get()).nextStartedActivityForResult.intent
        shadowOf(activity.get()).receiveResult(request, resultCode, data)
        return request
    }

    fun close() {
        activity.pause().stop().destroy()
        service.destroy()
        BackgroundSyncController.setEnabled(false)
        ClipboardEngineHost.shutdown(RuntimeEnvironment.getApplication())
    }
}
