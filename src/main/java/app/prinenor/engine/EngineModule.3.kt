/*
 * Bridges a native clipboard engine to an Expo module. Every engine call goes through callEngine,
 * which packs its arguments into a JSON array for the engine client. callEngineWithEnv also
 * prepends the storage paths and options. Engine notifications arrive through engineCallback and
 * are re-emitted as named events. Exports staged by the engine are copied into the shared media
 * store. Setup sources are copied into the cache before the engine inspects them. Captured share
 * intents are stripped back to a plain launch intent.
 */
package app.prinenor.engine

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import ec.P_2
import ec.W0_2
import ec.e0_2
import ec.i_2
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class EngineModule : K9.c_2() {
    /**
     * Holds the cache copy of the current setup source. selectSetupSource sets it only after the
     * engine has accepted the copy.
     */
    private var cacheDir: File? = null
    /**
     * The Uri that the copy in cacheDir was made from.
     */
    private var currentSourceUri: Uri? = null

    // Engine calls run one at a time on this scope.
    private val scope = P_2.a(W0_2.b(null, 1, null).U0(e0_2.b().D1(1)))

    private val mainHandler = Handler(Looper.getMainLooper())

    private val settingsLazy = lazy { createShareInbox(this) }

    @Volatile
    private var handlingIntent = false

    private val initialized = AtomicBoolean()

    private val engineHost = EngineBridge2(ReactBroker(this))

    @Volatile
    private var active = false

    private val pendingOps = AtomicInteger()

    @Volatile
    private var engineActive = false

    @Volatile
    private var engineReady = false

    private var engine: EngineClient? = null

    private var clientClosed = false

    private var pendingPromise: y9.s_2? = null

    private var observer: EngineObserver? = null

    private var migrationHandler: MigrationHandlerBase? = null

    private var eventSink: EngineSettings? = null

    private val eventEmitter = P_2.a(W0_2.b(null, 1, null).U0(e0_2.b()))

    private val appContext = AppUpdater()

    private val fileStore = FrameMetricsMonitor()

    private var pendingPick: ExportRequest? = null

/**
 * Built by loadStagedExport from the engine's stageExport response and consumed by
 * publishToGallery.
 */
private data class StagedExport(
        val directory: File,
        val files: List<ExportFile>,
    )

    // Forwards engine notifications to JavaScript as module events.
    private val engineCallback = object : EngineRuntime.Listener {
        override fun onResync(reason: String) {
            runCatching { j("onEngineResync", mapOf("reason" to reason)) }
        }

        override fun onBackgroundSyncStateChanged(reason: String) {
            // The status refresh is handed to scope as a block, so it is queued with the other
            // engine calls. Any exception it throws is discarded.
            i_2.d(scope, null, null, { runCatching { refreshBackgroundSyncStatus() } }, 3, null)
            runCatching { j("onBackgroundSyncStateChanged", mapOf("reason" to reason)) }
        }

        override fun onMigrationProgress(stage: String, processed: Long, total: Long) {
            runCatching {
                j("onMigrationProgress", mapOf("stage" to stage, "processed" to processed, "total" to total))
            }
        }

        override fun onEvent(value: String) {
            runCatching { j("onEngineEvent", mapOf("event" to value)) }
        }

        override fun isBackgroundSyncRunning(): Boolean = BackgroundSyncService.isRunning()
    }

    private val onComplete: () -> Unit = { finishOperation(this) }

    // The message carries the code and message as JSON so JavaScript can parse them back.
    private fun engineError(code: String, message: String): CodedException {
        // For example, engineError("internal", "x") yields the error code UnicEngineError with the
        // message [unic:internal] {"code":"internal","message":"x"}.
        val payload = JSONObject().put("code", code).put("message", message).toString()
        return CodedException("UnicEngineError", "[unic:$code] $payload", null)
    }

    /**
     * Fetches the raw status JSON, applies its flags, and returns the same string to the caller.
     */
    private fun refreshBackgroundSyncStatus(): String {
        val status = callEngine("getBackgroundSyncStatus")
        applyBackgroundSyncStatus(status)
        return status
    }

    private fun callEngineJson(method: String, args: JSONArray): String = engineClient().call(method, args)

    /**
     * Arguments pass through JsonArgs.of, so callEngine("m", a, b) sends the array [a, b] to
     * engineClient().call.
     */
    private fun callEngine(method: String, vararg args: Any?): String = JsonArgs.of(*args).let { callEngineJson(method, it) }

    private fun engineBridge(): EngineBridge2 = engineHost

    private fun resolveDirectory(envName: String, fallback: File): String {
        // A value in the named environment variable takes precedence over the fallback. The
        // canonical path gives the engine an absolute path with ".." segments and symlinks
        // resolved.
        val dir = environmentValue(envName)?.let { File(it) } ?: fallback
        if (!dir.exists()) dir.mkdirs()
        return dir.canonicalPath
    }

    private fun publishToGallery(staged: EngineModule.StagedExport) {
        val resolver = requireContext().contentResolver
        val inserted = ArrayList<Uri>()
        // Each row is inserted with IS_PENDING set to 1, and all rows are only flipped to 0 after
        // every copy has finished. Any exception deletes every row inserted so far and is then
        // rethrown. That includes a null insert and an update touching anything other than exactly
        // one row. A partial export therefore leaves no entries behind.
        try {
            staged.files.forEach { item ->
                val mime = mimeTypeOf(item)
                val video = mime.startsWith("video/")
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, item.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    // A MIME type such as video/mp4 is stored under Movies/PrineNor in the
                    // video table. Any other type, such as image/png, goes under
                    // Pictures/PrineNor in the images table.
                    val root = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$root/PrineNor")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val table = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val uri = resolver.insert(table, values)
                    ?: throw engineError("permission_denied", "cannot create photo")
                inserted += uri
                copyToUri(item, uri)
            }
            inserted.forEach { uri ->
                val update = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                if (resolver.update(uri, update, null, null) != 1) {
                    throw engineError("internal", "cannot publish photo")
                }
            }
        } catch (error: Exception) {
            inserted.forEach { runCatching { resolver.delete(it, null, null) } }
            throw error
        }
    }

    private fun selectSetupSource(uri: Uri): JSONObject {
        val context = requireContext()
        // The Uri is first copied into a cache file so the engine receives a filesystem path
        // rather than a content Uri.
        val staged = ContentImporter.copyUri(context, uri, File(context.cacheDir, "unic-migration-source"))
        try {
            val prepared = JSONObject(callEngineWithEnv("selectSetupSource", staged.canonicalPath))
            // The previous source is released and the new copy recorded only after the engine call
            // and JSON parse both succeed. If either throws, cacheDir and currentSourceUri keep
            // pointing at the old source.
            releaseSetupSource()
            cacheDir = staged
            currentSourceUri = uri
            return prepared
        } finally {
            // Keep the copy only when it became the current setup source.
            if (cacheDir != staged) Da.j_2.k(staged)
        }
    }

    private fun setKeepScreenOn(enabled: Boolean) {
        val activity = a().a() ?: return
        // Window flags are changed through mainHandler on the main looper. When no activity is
        // available, nothing is posted.
        mainHandler.post {
            if (enabled) {
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun requireContext(): Context =
        a().B() ?: throw engineError("invalid_state", "react context unavailable")

    // Engine calls that need the storage paths and options ahead of their own arguments.
    private fun callEngineWithEnv(method: String, vararg args: Any?): String =
        callEngine(method, dataDir(), engineProfile(), optionsJson(), *args)

    private fun applyBackgroundSyncStatus(status: String) {
        val value = JSONObject(status)
        // Missing keys read as false. An empty status object therefore marks background sync as
        // not running and does not exclude the activity from recents.
        val backgroundSyncRunning = value.optBoolean("running")
        BackgroundSyncService.setRunning(backgroundSyncRunning)
        val excludeFromRecents = value.optBoolean("exclude_from_recents")
        mainHandler.post {
            val activity = a().a() ?: return@post
            RecentsController.applyExcludeFromRecents(activity, activity, excludeFromRecents)
        }
    }

    private fun loadStagedExport(id: String): EngineModule.StagedExport {
        // The response must contain "directory" and a "files" array whose entries each have
        // "path", "name" and "mime". A missing key makes getString or getJSONArray throw
        // JSONException.
        val response = engineBridge().stageExport(id, false)
        val value = JSONObject(response)
        val files = value.getJSONArray("files")
        val directory = File(value.getString("directory"))
        return EngineModule.StagedExport(
            directory = directory,
            files = List(files.length()) { index ->
                val item = files.getJSONObject(index)
                EngineModule.ExportFile(
                    File(item.getString("path")),
                    item.getString("name"),
                    item.getString("mime"),
                )
            },
        )
    }

    private fun consumeShareIntent(intent: Intent): Boolean {
        // When the inbox does not capture the intent, the intent is left untouched and false is
        // returned. Extras are stripped only after a successful capture.
        if (!shareInbox().capture(intent)) return false
        runGuarded { stripShareExtras(intent) }
        return true
    }

    private fun cacheDirPath(): String {
        val context = requireContext()
        // The UNIC_MOBILE_CACHE_DIR variable overrides the default cacheDir/unic-cache.
        return resolveDirectory("UNIC_MOBILE_CACHE_DIR", File(context.cacheDir, "unic-cache"))
    }

    // Turns a consumed share intent back into a plain launch intent.
    private fun stripShareExtras(intent: Intent) {
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_HTML_TEXT)
        intent.clipData = null
    }

    private fun handleIncomingShare(intent: Intent) {
        handlingIntent = true
        // finishIncomingShare is called only if beginIncomingShare succeeded, which keeps the pair
        // matched. Failures while consuming the intent are swallowed. onIncomingShare is sent
        // whether or not either step worked.
        val started = runCatching { callEngine("beginIncomingShare") }.isSuccess
        try {
            runCatching { consumeShareIntent(intent) }
        } finally {
            if (started) runCatching { callEngine("finishIncomingShare") }
            j("onIncomingShare", emptyMap())
        }
    }

    private fun callEngineAsync(method: String, vararg args: Any?) {
        // Neither the engine's result nor any exception reaches the caller.
        i_2.d(scope, null, null, { runCatching { callEngine(method, *args) } }, 3, null)
    }
}
