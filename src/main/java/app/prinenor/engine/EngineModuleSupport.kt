/*
 * The small types and holders that EngineModule and its bridge work with: process-wide signals,
 * clock, configuration and executors, diagnostics storage, the foreground activity holder, staged
 * blobs and report writers, the app lifecycle binding, the setup-action and event names, the share
 * inbox, the export destination picker, content copying and the recents control.
 */
package app.prinenor.engine

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Process-wide flags: the engine module is alive, and JavaScript has reported its runtime ready. */
object EngineSignals {
    @Volatile var engineAlive = false
    @Volatile var runtimeReady = false
}

object EngineClock {
    fun nowMillis(): Long = System.currentTimeMillis()
}

object EngineConfig {
    /** How long shutdown waits for running engine work. */
    const val HANGUP_TIMEOUT_SECONDS = 5L
}

object EngineExecutors {
    fun newEngineExecutor(): ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "unic-module") }
}

object EngineDiagnostics {
    fun ensureStorage(context: Context): File = File(context.filesDir, "unic-diagnostics").apply { mkdirs() }

    /** Forces the file's written bytes to storage; false when there is no such file. */
    fun flushDurablePath(context: Context, filePath: String): Boolean {
        val file = File(filePath)
        if (!file.isFile) return false
        FileOutputStream(file, true).use { it.fd.sync() }
        return true
    }
}

/** The foreground activity, held weakly while the app is in the foreground. */
class EngineActivityHolder {
    private var ref: WeakReference<FragmentActivity>? = null
    @Volatile var foregroundedAtMs = 0L
        private set

    val current: FragmentActivity? get() = ref?.get()

    fun update(activity: FragmentActivity?) {
        ref = activity?.let(::WeakReference)
    }

    fun markForegrounded() {
        foregroundedAtMs = EngineClock.nowMillis()
    }

    fun clear() {
        ref = null
    }
}

/** A staged file waiting for JavaScript to take it; the staging directory goes with it. */
data class EngineExportBlob(val file: File, val count: Int, val sourceDirectory: File)

/** Progress of a file that a transfer writes. */
class EngineReportWriter(val path: String) {
    @Volatile var bytesWritten = 0L
}

internal interface EngineObserver

internal abstract class MigrationHandlerBase

internal class EngineSession

internal class PlatformNotifications(private val context: Context)

/** The engine's values that JavaScript passes to the setup action function. */
class PrineNorUnit(val value: String)

/** Receives the engine's readiness, errors and setup actions. */
interface EngineEventHandler {
    fun handleReady()

    fun handleError(code: String, message: String)

    fun handleSetupAction(action: PrineNorUnit, event: PrineNorUnit): Any?
}

object LocalClipboardEventPayload {
    const val EVENT_TYPE = "onLocalClipboardEvent"
}

object ForegroundEventPayload {
    const val EVENT_TYPE = "onForegroundEvent"
}

object LifecycleEvent {
    const val INIT_WAITING_SETUP = "INIT_WAITING_SETUP"
}

/** JsonArrays under the name the module uses. */
object JsonArgs {
    fun of(vararg values: Any?): JSONArray = JsonArrays.toJsonArray(*values)
}

object RecentsController {
    fun applyExcludeFromRecents(context: Context, activity: Activity?, exclude: Boolean) =
        RecentTaskExcluder.instance.setExcludeFromRecents(context, activity, exclude)
}

/** Binds the app's activity lifecycle to the engine, which hears foreground and background. */
object EngineSync {
    @Volatile private var bound = false

    fun bindAndroidAppLifecycle(activity: Activity) {
        if (bound) return
        bound = true
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = prinenor.engine.Engine.onLifecycleEvent("foreground") {}
            override fun onActivityPaused(activity: Activity) = prinenor.engine.Engine.onLifecycleEvent("background") {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}

class NotV1BackupException : Exception("not a v1 backup")

class BackupLimitException : Exception("v1 backup exceeds the staging limit")

object ContentImporter {
    /** Copies the content behind [uri] into a new file under [directory], named as the provider names it. */
    fun copyUri(context: Context, uri: Uri, directory: File): File {
        val name = displayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "source"
        val target = File(File(directory, UUID.randomUUID().toString()).apply { mkdirs() }, name)
        val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("cannot read $uri")
        input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
        return target
    }

    fun displayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
}

/** Opens the document-tree picker from an activity and hands the chosen URI, or null, to its callback. */
object FilePickerReceiver {
    const val REQUEST_CODE = 0x5504
    @Volatile private var pending: ((String?) -> Unit)? = null

    fun openPicker(context: Context?, onPicked: (String?) -> Unit) {
        val activity = context as? Activity ?: throw IllegalStateException("the export picker needs an activity")
        pending = onPicked
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val callback = pending ?: return
        pending = null
        callback(data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.toString())
    }
}

/**
 * Shares that other apps sent to the app, copied into the cache while their grant lasts, until
 * JavaScript consumes them.
 */
class ShareInbox(private val context: Context) {
    private val routes = LinkedHashMap<String, JSONObject>()

    @Synchronized
    fun capture(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return false
        val token = UUID.randomUUID().toString()
        val streams = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
        val directory = File(context.cacheDir, "unic-cache/share/$token")
        val files = JSONArray(streams.map { uri ->
            val file = ContentImporter.copyUri(context, uri, directory)
            JSONObject().put("path", file.path).put("name", file.name).put("mime", context.contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream")
        })
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (files.length() == 0 && text == null) return false
        routes[token] = JSONObject().put("token_id", token).put("text", text ?: JSONObject.NULL)
            .put("subject", intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: JSONObject.NULL)
            .put("files", files).put("received_at_ms", EngineClock.nowMillis())
        return true
    }

    @Synchronized
    fun latest(): JSONObject? = routes.values.lastOrNull()

    @Synchronized
    fun consume(tokenId: String): Boolean = routes.remove(tokenId) != null

    @Synchronized
    fun stagedFiles(): List<JSONObject> = routes.values.flatMap { route ->
        val files = route.getJSONArray("files")
        (0 until files.length()).map { files.getJSONObject(it) }
    }
}
