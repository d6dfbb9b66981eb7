/*
 * The app's start: Android is played by Robolectric. The Application from the manifest is created,
 * MainActivity is launched through create/start/resume, and the stand-in React host creates the
 * modules that the app's module config lists. Then the JavaScript side is played from the script
 * file named by -Dscript, a line each (# starts a comment):
 *   <function> [json args]          calls PrineNorEngine.<function> (or <Module>.<function>) and prints
 *                                   what its promise resolved or rejected
 *   intent <json intent>            delivers a new intent to the activity
 *   broadcast <json intent>         sends a broadcast
 *   service <json intent>           delivers a start command to the service the intent names
 *   result <resultCode> [json]      answers the activity the app started last
 *   wait <ms>                       lets time pass on the main looper
 *   permission <name> <granted|denied>  answers the system's permission dialog for <name>
 * A json intent has "action", "data", "type", "component" and "extras" (strings, numbers, booleans).
 * Events that modules send and activities that the app starts are printed as they come.
 */
package app.prinenor.run

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.prinenor.android.MainActivity
import app.prinenor.engine.EngineBridgeService
import com.facebook.react.s_2
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.PromiseImpl
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStarted: Intent? = null

    @Test
    fun start() {
        // Android binds the engine bridge service when the app asks for it.
        val engineService = Robolectric.buildService(EngineBridgeService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineBridgeService::class.java), engineService)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val appContext = (app as s_2).b().appContext ?: error("the React host did not start")
        println("started ${app.javaClass.name}, ${activity.get().javaClass.name}; modules ${appContext.moduleNames()}")
        appContext.eventListener = { module, name, body -> println("event $module.$name ${body?.let { JSONObject(it) } ?: ""}") }
        File(System.getProperty("script")).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (head, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "intent" -> activity.newIntent(intentOf(JSONObject(rest)))
                "broadcast" -> app.sendBroadcast(intentOf(JSONObject(rest)))
                "service" -> startService(intentOf(JSONObject(rest)))
                "result" -> deliverResult(activity.get(), rest)
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                "permission" -> answerPermission(appContext, rest.substringBefore(' '), rest.substringAfter(' ').trim() == "granted")
                else -> call(appContext, head, if (rest.isEmpty()) JSONArray() else JSONArray(rest))
            }
            settle()
        }
        val deadline = System.currentTimeMillis() + 15_000
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) settle().also { Thread.sleep(5) }
        if (pending.get() > 0) println("${pending.get()} call(s) still pending")
    }

    private val pending = java.util.concurrent.atomic.AtomicInteger()

    /** Waits until the promise settles, or the app has started an activity whose answer it needs. */
    private fun call(appContext: expo.modules.kotlin.AppContext, name: String, args: JSONArray) {
        val (module, function) = if ('.' in name) name.substringBefore('.') to name.substringAfter('.') else "PrineNorEngine" to name
        var settled = false
        pending.incrementAndGet()
        appContext.callFunction(module, function, args, PromiseImpl { value, error ->
            println("$name -> " + if (error != null) "rejected ${error.code}: ${error.message}" else "resolved ${printable(value)}")
            settled = true
            pending.decrementAndGet()
        })
        val deadline = System.currentTimeMillis() + 15_000
        while (!settled && shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            lastStarted = started
            println("started activity ${describe(started)}")
        }
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: error("a service intent needs a component")
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun answerPermission(appContext: expo.modules.kotlin.AppContext, name: String, granted: Boolean) {
        appContext.permissions!!.answers[name] = if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED
        if (granted) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
    }

    private fun deliverResult(activity: Activity, rest: String) {
        val parts = rest.split(Regex("\\s+"), 2)
        val data = parts.getOrNull(1)?.let { intentOf(JSONObject(it)) }
        shadowOf(activity).receiveResult(lastStarted ?: error("no activity was started"), parts[0].toInt(), data)
    }

    private fun intentOf(json: JSONObject) = Intent().apply {
        json.optString("action").takeIf { it.isNotEmpty() }?.let { action = it }
        val data = json.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
        val type = json.optString("type").takeIf { it.isNotEmpty() }
        if (data != null && type != null) setDataAndType(data, type) else { data?.let { setData(it) }; type?.let { setType(it) } }
        json.optString("component").takeIf { it.isNotEmpty() }?.let { component = ComponentName(app, it) }
        json.optJSONObject("extras")?.let { extras ->
            extras.keys().forEach { key ->
                when (val value = extras.get(key)) {
                    is Boolean -> putExtra(key, value)
                    is Int -> putExtra(key, value)
                    is Long -> putExtra(key, value)
                    is Number -> putExtra(key, value.toDouble())
                    else -> putExtra(key, value.toString())
                }
            }
        }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        return listOfNotNull(
            intent.action, intent.type?.let { "type=$it" }, intent.data?.let { "data=$it" },
            intent.component?.className, inner?.let { "chooser for [${describe(it)}]" },
            intent.extras?.keySet()?.filter { it != Intent.EXTRA_INTENT }?.takeIf { it.isNotEmpty() }?.let { "extras=$it" },
        ).joinToString(" ")
    }

    private fun printable(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> JSONObject(value).toString()
        is Collection<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}

fun main() {
    val result = JUnitCore().run(AppStart::class.java)
    result.failures.forEach { println("failed: ${it.trace}") }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
