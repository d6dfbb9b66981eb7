/*
 * The app's start: Android is played by Robolectric. The Application from the manifest is created,
 * MainActivity is launched through create/start/resume, and the stand-in React host creates the
 * modules that the app's module config lists. Then the JavaScript side is played from the script
 * file named by -Dscript, a line each (# starts a comment):
 *   launch <json intent>            (first line only) the intent the app is launched with
 *   <function> [json args] [&]      calls PrineNorEngine.<function> (or <Module>.<function>) and prints
 *                                   what its promise resolved or rejected; & goes on without waiting
 *   intent <json intent>            delivers a new intent to the activity
 *   broadcast <json intent>         sends a broadcast
 *   service <json intent>           delivers a start command to the service the intent names
 *   timeout|destroy <service>       Android times out or ends that running service
 *   result <resultCode> [json]      answers the activity the app started last; "picture": a file
 *                                   that the camera writes into the request's output URI
 *   wait <ms>                       lets time pass on the main looper
 *   home, return                    the activity goes to the background and comes back
 *   permission <name> <granted|denied>  answers the system's permission dialog for <name>
 *   discover {"peer_id", "name"}    a device is found on the local network
 *   receive {"device_id", "text"}   a paired device sends an item (its receipt counts as resolved)
 *   sms <number> <text>             an SMS arrives
 *   copy <text> | <uri> <mime>      another app puts text, or a content:// or file:// URI, on the clipboard
 *   shizuku <granted|denied>        Shizuku is installed and answers its permission so
 *   frames <ms> <ms> ...            frames drawn on the current screen
 * $field in a line stands for that field of the last resolved object ($value: a value that is no object).
 * A json intent has "action", "data", "type", "component" and "extras" (strings, numbers, booleans;
 * content:// and file:// strings, or lists of them, are put as Uris). Events that modules send,
 * activities and services that the app starts and stops, and its notifications are printed as they come.
 */
package app.prinenor.run

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Telephony
import android.view.FrameMetrics
import app.prinenor.android.MainActivity
import app.prinenor.engine.EngineBridgeService
import com.facebook.react.ReactApplication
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowClipboardManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StampedClipboard::class])
class AppStart {
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStarted: Intent? = null
    private var lastResolved: JSONObject? = null
    private val notifications = mutableMapOf<String, String>()

    @Test
    fun start() {
        // Android binds the engine bridge service when the app asks for it.
        val engineService = Robolectric.buildService(EngineBridgeService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EngineBridgeService::class.java), engineService)
        val lines = File(System.getProperty("script")).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val first = lines.firstOrNull()?.takeIf { it.startsWith("launch ") }
        first?.let { println("> $it") }
        val launchIntent = first?.let { intentOf(JSONObject(it.substringAfter(' '))).setComponent(launch.component) }
            ?.apply { if (action == null) action = Intent.ACTION_MAIN } ?: launch
        // Events are printed from the launch on.
        (app as ReactApplication).reactHost.eventListener = { module, name, body -> println("event $module.$name ${body?.let { JSONObject(it) } ?: ""}") }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().windowFocusChanged(true)
        val appContext = (app as ReactApplication).reactHost.appContext ?: error("the React host did not start")
        println("started ${app.javaClass.name}, ${activity.get().javaClass.name}; modules ${appContext.moduleNames()}")
        settle()
        lines.drop(if (first != null) 1 else 0).forEach { raw ->
            val line = substitute(raw)
            println("> $line")
            val (head, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "intent" -> activity.newIntent(intentOf(JSONObject(rest)))
                "broadcast" -> app.sendBroadcast(intentOf(JSONObject(rest)))
                "service" -> startService(intentOf(JSONObject(rest)))
                "timeout" -> services.getValue(serviceName(rest)).get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                "destroy" -> services.remove(serviceName(rest))!!.destroy()
                "result" -> deliverResult(activity.get(), rest)
                // Both clocks: the main looper's and the real one that the app's coroutines wait on.
                "wait" -> repeat((rest.toInt() + 9) / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
                "home" -> activity.windowFocusChanged(false).pause().stop()
                "return" -> activity.restart().resume().windowFocusChanged(true)
                "permission" -> answerPermission(appContext, rest.substringBefore(' '), rest.substringAfter(' ').trim() == "granted")
                "discover" -> JSONObject(rest).let { prinenor.engine.Engine.announcePeer(it.getString("peer_id"), it.getString("name")) }
                "receive" -> JSONObject(rest).let {
                    // The engine of the app's data directory: the launch's UNIC_MOBILE_DATA_DIR, else filesDir/unic-v2.
                    val dataDir = launchIntent.getStringExtra("UNIC_MOBILE_DATA_DIR") ?: File(app.filesDir, "unic-v2").path
                    val receipt = mobile.Mobile.newEngine(File(dataDir).canonicalPath, "", null).deliverFromPeer(it.getString("device_id"), it.getString("text"))
                    lastResolved = JSONObject(receipt).also { println("received $it") }
                }
                "shizuku" -> installShizuku(rest == "granted")
                "copy" -> app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(rest.substringBefore(' ').let { uri ->
                    if (isUri(uri)) ClipData("copied", arrayOf(rest.substringAfter(' ')), ClipData.Item(Uri.parse(uri))) else ClipData.newPlainText("copied", rest)
                })
                // Android hands an SMS to the manifest's enabled receivers, a new receiver each.
                "sms" -> smsIntent(rest.substringBefore(' '), rest.substringAfter(' ')).let { sms ->
                    app.packageManager.queryBroadcastReceivers(sms, 0).forEach {
                        println("delivered to ${it.activityInfo.name}")
                        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, sms)
                    }
                }
                // A frame's total duration is made of its parts; here the draw takes it all.
                "frames" -> rest.split(Regex("\\s+")).forEach { ms ->
                    shadowOf(activity.get().window).reportOnFrameMetricsAvailable(
                        FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, (ms.toDouble() * 1_000_000).toLong()).build())
                }
                else -> rest.removeSuffix("&").trim().let { args -> call(appContext, head, if (args.isEmpty()) JSONArray() else JSONArray(args), wait = !rest.endsWith("&")) }
            }
            settle()
        }
        val deadline = System.currentTimeMillis() + 15_000
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) settle().also { Thread.sleep(5) }
        if (pending.get() > 0) println("${pending.get()} call(s) still pending")
    }

    private val pending = java.util.concurrent.atomic.AtomicInteger()

    /** Waits until the promise settles, or the app has started an activity whose answer it needs (unless not [wait]). */
    private fun call(appContext: expo.modules.kotlin.AppContext, name: String, args: JSONArray, wait: Boolean) {
        val (module, function) = if ('.' in name) name.substringBefore('.') to name.substringAfter('.') else "PrineNorEngine" to name
        var settled = false
        pending.incrementAndGet()
        appContext.callFunction(module, function, args, PromiseImpl { value, error ->
            println("$name -> " + if (error != null) "rejected ${error.code}: ${error.message}" else "resolved ${printable(value)}")
            if (error == null) lastResolved = when (value) {
                is Map<*, *> -> JSONObject(value)
                else -> runCatching { JSONObject(value as String) }.getOrElse { JSONObject().put("value", value) }
            }
            settled = true
            pending.decrementAndGet()
        })
        val deadline = System.currentTimeMillis() + 15_000
        while (wait && !settled && shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** "$name" stands for that field of the last resolved object (found at any depth); $name inside a string for its text. */
    private fun substitute(line: String) = Regex("(\"?)\\$([A-Za-z_][A-Za-z0-9_]*)(\"?)").replace(line) { match ->
        val (open, name, close) = match.destructured
        val value = lastResolved?.let { find(it, name) } ?: error("no field $name in the last result")
        val text = if (value is String) JSONObject.quote(value) else value.toString()
        if (open.isNotEmpty() && close.isNotEmpty()) text else open + text.removeSurrounding("\"") + close
    }

    private fun find(json: Any?, key: String): Any? = when (json) {
        is JSONObject -> json.opt(key) ?: json.keys().asSequence().firstNotNullOfOrNull { find(json.get(it), key) }
        is JSONArray -> (0 until json.length()).firstNotNullOfOrNull { find(json.get(it), key) }
        else -> null
    }

    /** Plays what Android does next: started activities and services, stops, notifications. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            lastStarted = started
            println("started activity ${describe(started)}")
        }
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            // The engine bridge service is bound, not started.
            if (started.component?.className == EngineBridgeService::class.java.name) continue
            println("started service ${describe(started)}")
            if (started.component?.packageName == app.packageName) startService(started)
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            println("stopped service ${describe(stopped)}")
            services.remove(stopped.component?.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            println("service ${it.key} stopped itself")
            services.remove(it.key)!!.destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val active = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associate { posted ->
            val extras = posted.notification.extras
            "${posted.tag ?: ""}#${posted.id}" to listOfNotNull(
                extras.getCharSequence(Notification.EXTRA_TITLE)?.let { "\"$it\"" }, extras.getCharSequence(Notification.EXTRA_TEXT)?.let { "\"$it\"" },
                posted.notification.actions?.joinToString(", ", "actions [", "]") { it.title },
            ).joinToString(" ")
        }
        active.filter { notifications[it.key] != it.value }.forEach { println("notification ${it.key} posted ${it.value}") }
        (notifications.keys - active.keys).forEach { println("notification $it cancelled") }
        notifications.clear()
        notifications.putAll(active)
    }

    private fun serviceName(name: String) = services.keys.firstOrNull { it.endsWith(name) } ?: error("no running service $name")

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: error("a service intent needs a component")
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun answerPermission(appContext: expo.modules.kotlin.AppContext, name: String, granted: Boolean) {
        appContext.permissions!!.answers[name] = if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED
        if (granted) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
        if (name == android.Manifest.permission.REQUEST_INSTALL_PACKAGES) shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
    }

    /** Installs the Shizuku app (a launcher activity), whose stand-in answers as told. */
    private fun installShizuku(grants: Boolean) {
        val launcher = ComponentName("moe.shizuku.privileged.api", "moe.shizuku.privileged.api.MainActivity")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = launcher.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        shizuku.Shizuku.grants = grants
    }

    private fun deliverResult(activity: Activity, rest: String) {
        val parts = rest.split(Regex("\\s+"), 2)
        val json = parts.getOrNull(1)?.let(::JSONObject)
        val request = lastStarted ?: error("no activity was started")
        // A camera app writes the picture into the output URI that the request named.
        json?.optString("picture")?.takeIf { it.isNotEmpty() }?.let { picture ->
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) ?: error("the request names no output")
            activity.contentResolver.openOutputStream(output)!!.use { File(picture).inputStream().copyTo(it) }
        }
        shadowOf(activity).receiveResult(request, parts[0].toInt(), json?.let(::intentOf))
    }

    /** An SMS-DELIVER PDU from an international number, with a UCS-2 body, as the radio hands it on. */
    private fun smsIntent(number: String, body: String): Intent {
        val digits = number.filter(Char::isDigit)
        val address = (digits + "F").chunked(2).filter { it.length == 2 }.map { ((it[1].digitToIntOrNull(16) ?: 15) shl 4 or it[0].digitToInt()).toByte() }
        val text = body.toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + address +
            byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x71, 0x23, 0x00, 0x00, text.size.toByte()) + text
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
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
                    is JSONArray -> putParcelableArrayListExtra(key, ArrayList((0 until value.length()).map { Uri.parse(value.getString(it)) }))
                    else -> value.toString().let { if (isUri(it)) putExtra(key, Uri.parse(it)) else putExtra(key, it) }
                }
            }
        }
    }

    private fun isUri(value: String) = value.startsWith("content://") || value.startsWith("file://")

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

/** Android stamps each clip set on the clipboard with the time it was set; Robolectric leaves 0. */
@Implements(ClipboardManager::class)
class StampedClipboard : ShadowClipboardManager() {
    @Implementation
    override fun setPrimaryClip(clip: ClipData?) {
        clip?.description?.setTimestamp(maxOf(System.currentTimeMillis(), lastStamp + 1).also { lastStamp = it })
        super.setPrimaryClip(clip)
    }

    private companion object {
        var lastStamp = 0L
    }
}

fun main() {
    var finished = false
    // The app ends its process with exitProcess when it releases its UI and nothing is left to wait for.
    Runtime.getRuntime().addShutdownHook(Thread { if (!finished) println("the app ended its process") })
    val result = JUnitCore().run(AppStart::class.java)
    finished = true
    result.failures.forEach { println("failed: ${it.trace}") }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
