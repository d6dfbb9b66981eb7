/*
 * EngineModule's working half for its routes, clipboard, peers, files and exports: it takes
 * the routes and actions from the intents the activity received, calls the engine through the
 * module's engine client on its own worker, writes and clears the clipboard, shares, transfers,
 * exports and opens files, prewarms thumbnails, and reports file and thumbnail states as events.
 * Each function settles the promise it is given.
 */
package app.prinenor.engine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.OutputStream
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * blobQueue and reportWriters are shared with the caller and locked on themselves. callEngine
 * answers the engine's reply as JSON text, and errors turns any other failure into the
 * CodedException that promises are rejected with.
 */
internal class EngineModuleBridge(
    private val context: Context,
    private val activityHolder: EngineActivityHolder,
    private val blobQueue: ArrayDeque<EngineExportBlob>,
    private val reportWriters: IdentityHashMap<OutputStream, EngineReportWriter>,
    private val callEngine: (String, JSONArray) -> String,
    private val sendEvent: (String, Map<String, Any?>?) -> Unit,
    private val shareInbox: ShareInbox,
    private val errors: (Throwable) -> CodedException,
) {
    /**
     * Every settle block, transfer and thumbnail prewarm runs on this pool. Because it is cached,
     * a long transfer does not hold back later calls.
     */
    private val worker = Executors.newCachedThreadPool { Thread(it, "unic-bridge") }
    /**
     * Maps transfer id to its task. A task removes itself before reporting its final state, so a
     * transfer counts as pending only while it copies.
     */
    private val transfers = ConcurrentHashMap<String, Future<*>>()
    /** The entry that each running transfer fetches. */
    private val transferEntries = ConcurrentHashMap<String, String>()
    /**
     * Maps request id to its decode task. Each task removes itself on finishing, and the cancel
     * functions remove tasks too.
     */
    private val prewarms = ConcurrentHashMap<String, Future<*>>()
    /**
     * Routes are taken from the activity's intent on the first start only; later starts just mark
     * the app as foreground.
     */
    @Volatile private var started = false
    @Volatile private var foreground = false
    /**
     * Set only when installTestInjection's key equals the launch setting. injectClipboardText
     * rejects while it is null.
     */
    @Volatile private var injectionKey: String? = null
    /**
     * True for the length of captureClipboardNow's engine call, and counted by isActive.
     */
    @Volatile var capturing = false
        private set
    /**
     * True only while preparePendingWorkShutdown is waiting on transfers.
     */
    @Volatile var stopping = false
        private set
    /**
     * True only while an openQrScanner engine call runs.
     */
    @Volatile var scanning = false
        private set
    private var pendingAction: JSONObject? = null
    private var startupEntry: JSONObject? = null
    private var settingsRoute: JSONObject? = null

    /**
     * The caller returns at once and the promise settles later on the worker. A CodedException is
     * rejected as it is; any other Exception goes through errors first.
     */
    private fun settle(promise: Promise, block: () -> Any?) {
        worker.execute {
            try {
                promise.resolve(block())
            } catch (e: Exception) {
                promise.reject(e as? CodedException ?: errors(e))
            }
        }
    }

    /**
     * The message is itself JSON, e.g. {"code":"invalid_state","message":"no foreground
     * activity"}. The Nothing return lets it stand after ?: and in checks.
     */
    private fun invalid(message: String): Nothing = throw errors(IllegalStateException(JSONObject().put("code", "invalid_state").put("message", message).toString()))

    // ---- lifecycle and pending work ----

    /** Starts or resumes: the foreground activity's intent is read for routes and actions. */
    @Synchronized
    fun start() {
        foreground = true
        if (started) return
        started = true
        // With no current activity, no routes are taken.
        activityHolder.current?.intent?.let(::takeRoutes)
    }

    @Synchronized
    fun takeRoutes(intent: Intent) {
        val action = intent.action.orEmpty()
        // "app.prinenor.action.foo" becomes {"action_id": <new UUID>, "action": "foo"}. A later
        // action replaces one that is still unconsumed.
        if (action.startsWith(ACTION_PREFIX)) {
            pendingAction = JSONObject().put("action_id", UUID.randomUUID().toString()).put("action", action.removePrefix(ACTION_PREFIX))
        }
        // content_kind defaults to "text" and date_key to JSON null when their extras are absent.
        intent.getStringExtra(EXTRA_STARTUP_ENTRY)?.let { entryId ->
            startupEntry = JSONObject().put("entry_id", entryId).put("content_kind", intent.getStringExtra(EXTRA_CONTENT_KIND) ?: "text")
                .put("date_key", intent.getStringExtra(EXTRA_DATE_KEY) ?: JSONObject.NULL)
        }
        if (action == Intent.ACTION_APPLICATION_PREFERENCES) settingsRoute = JSONObject().put("route", "settings")
    }

    /**
     * True while any transfer or prewarm runs or a capture is under way; stopping and scanning are
     * not counted.
     */
    fun isActive(): Boolean = transfers.isNotEmpty() || prewarms.isNotEmpty() || capturing

    /**
     * started stays true, so coming back through start does not read the old intent's routes
     * again.
     */
    fun leaveForeground() {
        foreground = false
    }

    /** Stops thumbnail work and waits for running transfers; answers what is left for JavaScript. */
    fun preparePendingWorkShutdown(promise: Promise) = settle(promise) {
        stopping = true
        try {
            // Cancelling with interrupt makes a running decode skip its final event, since it
            // reports only when not interrupted.
            prewarms.values.forEach { it.cancel(true) }
            prewarms.clear()
            // Each transfer is waited on in turn, up to the timeout each, so the total wait grows
            // with their number. Timeouts and failures are ignored here.
            transfers.values.forEach { runCatching { it.get(EngineConfig.HANGUP_TIMEOUT_SECONDS, TimeUnit.SECONDS) } }
            // Transfers that finished during the wait have removed themselves, so
            // pending_transfers counts only those still running, e.g.
            // {"pending_transfers":1,"export_blobs":2}.
            JSONObject().put("pending_transfers", transfers.size).put("export_blobs", blobQueue.size).toString()
        } finally {
            // Reset even if building the answer throws.
            stopping = false
        }
    }

    // ---- routes and actions ----

    @Synchronized fun getPendingAction(): String? = pendingAction?.toString()

    /**
     * An id that does not match leaves the pending action in place and answers false, so a stale
     * consumer cannot drop a newer action.
     */
    @Synchronized
    fun consumePendingAction(actionId: String): Boolean =
        (pendingAction?.getString("action_id") == actionId).also { if (it) pendingAction = null }

    @Synchronized fun getStartupEntryDto(): String? = startupEntry?.toString()

    fun getShareRoute(): String? = shareInbox.latest()?.toString()

    fun consumeShareRoute(tokenId: String): Boolean = shareInbox.consume(tokenId)

    @Synchronized fun getPendingSettingsRoute(): String? = settingsRoute?.toString()

    /**
     * Answers whether a route was pending, and clears it in either case.
     */
    @Synchronized
    fun consumePendingSettingsRoute(): Boolean = (settingsRoute != null).also { settingsRoute = null }

    fun readStartupEntryRequiredAction(promise: Promise) = settle(promise) {
        callEngine("readStartupEntryRequiredAction", JSONArray())
    }

    // ---- engine calls ----

    fun callEngine(method: String, argument: String?, promise: Promise) = settle(promise) {
        // The finally resets the flag even when the engine call throws.
        if (method == "openQrScanner") scanning = true
        try {
            // A null argument becomes an empty argument array.
            callEngine(method, if (argument == null) JSONArray() else JsonArrays.toJsonArray(argument))
        } finally {
            if (method == "openQrScanner") scanning = false
        }
    }

    /** The last argument is the promise; the ones before it go to the engine. */
    fun callEngineWithArgs(method: String, vararg arguments: Any?) {
        // The last argument must be a Promise. Only the ones before it are converted and sent, via
        // copyOfRange.
        val promise = arguments.last() as Promise
        settle(promise) { callEngine(method, JsonArrays.toJsonArray(*arguments.copyOfRange(0, arguments.size - 1))) }
    }

    /**
     * Each snapshot calls the engine again on the calling thread, not on the worker.
     */
    fun cloudRelayUsage() = CloudRelayUsage { callEngine("getCloudRelayUsage", JSONArray()) }

    class CloudRelayUsage(private val read: () -> String) {
        fun snapshot(): String = read()
    }

    fun receiverP2pDiagnostics(promise: Promise) = settle(promise) {
        // Combines the peers array from one engine reply with the whole background sync reply and
        // the current foreground flag.
        JSONObject().put("peers", JSONObject(callEngine("getPeerStatuses", JSONArray())).getJSONArray("peers"))
            .put("background_sync", JSONObject(callEngine("getBackgroundSyncStatus", JSONArray())))
            .put("foreground", foreground).toString()
    }

    // ---- clipboard ----

    private val clipboard get() = context.getSystemService(ClipboardManager::class.java) ?: invalid("clipboard unavailable")

    /** Writes text as this app's own clip, which the engine then does not capture again. */
    fun clipboardWrite(plainText: String, entryId: String, promise: Promise) = settle(promise) {
        // The clip is marked with a write id before the engine is told of it, and the answer
        // carries that id as write_id.
        val clip = ClipData.newPlainText("Unic", plainText)
        val writeId = ClipboardFingerprint.withWriteId(clip)
        // The engine learns the text, write id and fingerprint before the clipboard changes, so
        // the mark is in place when the change appears.
        callEngine("markSelfAppliedText", JsonArrays.toJsonArray(plainText, writeId, ClipboardFingerprint.fingerprint(clip)))
        clipboard.setPrimaryClip(clip)
        JSONObject().put("entry_id", entryId).put("write_id", writeId).toString()
    }

    fun clipboardClear(promise: Promise) = settle(promise) {
        clipboard.clearPrimaryClip()
        // Resolves true once the clear call returns.
        true
    }

    fun captureClipboardNow(promise: Promise) = settle(promise) {
        // The finally resets the flag even if the engine call fails.
        capturing = true
        try {
            callEngine("observeCurrentForegroundClipboard", JsonArrays.toJsonArray(true))
        } finally {
            capturing = false
        }
    }

    /** Allows text injection for tests, once a launch setting names the same key. */
    fun installTestInjection(key: String, promise: Promise) = settle(promise) {
        // A key that does not match answers false and leaves any earlier installed key in place.
        val expected = LaunchArgs.getLaunchArg(activityHolder.current, TEST_INJECTION_KEY)
        (expected != null && expected == key).also { if (it) injectionKey = key }
    }

    /** Puts text on the clipboard as if the user copied it, so that it is captured like a copy. */
    fun injectClipboardText(body: String, promise: Promise) = settle(promise) {
        // The check comes first, so without an installed key the clipboard is left untouched.
        if (injectionKey == null) invalid("test injection is not installed")
        clipboard.setPrimaryClip(ClipData.newPlainText("injected", body))
        // Resolves the engine reply's captured flag, so the caller learns whether the injected
        // text was taken.
        JSONObject(callEngine("observeCurrentForegroundClipboard", JsonArrays.toJsonArray(true))).getBoolean("captured")
    }

    // ---- files ----

    private fun uriFor(file: File): Uri = FileProvider.getUriForFile(context, context.packageName + ".unic.fileprovider", file)

    /**
     * Takes the first staged file. A reply whose files array is empty throws JSONException, which
     * rejects the promise.
     */
    private fun stage(entryId: String): JSONObject =
        JSONObject(callEngine("stageHistoryExport", JsonArrays.toJsonArray(entryId, false))).getJSONArray("files").getJSONObject(0)

    private fun startActivity(intent: Intent) {
        val activity = activityHolder.current ?: invalid("no foreground activity")
        // settle blocks run on the worker, so the start is posted to the UI thread and may happen
        // after the promise resolves.
        activity.runOnUiThread { activity.startActivity(intent) }
    }

    private fun fileStatus(entryId: String?, state: String, extra: JSONObject = JSONObject()) =
        sendEvent(EngineModule.ENGINE_EVENT_ON_FILE_TRANSFER_STATUS, mapOf("entryId" to entryId, "state" to state, "detail" to extra.toString()))

    /** Shares an entry's file through the chooser; contentsJson names the entry ({"entry_id"}). */
    fun shareFile(contentsJson: String, filename: String?, mimeType: String, promise: Promise) = settle(promise) {
        val entryId = JSONObject(contentsJson).getString("entry_id")
        val staged = stage(entryId)
        val uri = uriFor(File(staged.getString("path")))
        // The title is the given filename, else the staged file's name.
        val send = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TITLE, filename ?: staged.getString("name"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant flag applies to the intent's data and clipData, not to extras, so the URI
        // is also set as clipData for the grant to reach the receiving app.
        send.clipData = ClipData.newRawUri("Unic", uri)
        startActivity(Intent.createChooser(send, null))
        // Sent once the chooser is posted, not when the user picks a target.
        fileStatus(entryId, "shared")
        true
    }

    /** Fetches an entry's file into the cache in the background; states go out as events. */
    fun transferFile(entryId: String, filename: String?, mimeType: String, promise: Promise) {
        val transferId = UUID.randomUUID().toString()
        fun state(state: String, extra: JSONObject = JSONObject()) = sendEvent(
            EngineModule.ENGINE_EVENT_ON_FILE_TRANSFER_STATE_CHANGED,
            mapOf("transferId" to transferId, "entryId" to entryId, "state" to state, "detail" to extra.toString()),
        )
        // Sent on the caller's thread, so "queued" always comes before "running".
        state("queued")
        // Registered before the task is submitted, so getFileTransferStatus reports "transferring"
        // at once.
        transferEntries[transferId] = entryId
        // The task removes itself under the same lock, so its removal cannot run before this put,
        // even when the task finishes at once.
        synchronized(transfers) {
            transfers[transferId] = worker.submit {
                val (final, detail) = try {
                    state("running")
                    // The argument is a single JSON object text naming the entry.
                    val resource = JSONObject(callEngine("fetchEntryResource", JsonArrays.toJsonArray(JSONObject().put("entry_id", entryId).toString())))
                    val source = File(resource.getString("path"))
                    // An existing file of the same name in the transfers cache is overwritten,
                    // because outputStream truncates it.
                    val target = File(File(context.cacheDir, "unic-cache/transfers").apply { mkdirs() }, filename ?: resource.getString("name"))
                    target.outputStream().use { output ->
                        val writer = EngineReportWriter(target.path)
                        // The writer is looked up by output stream identity while the copy runs;
                        // its bytesWritten grows chunk by chunk and is removed in the finally.
                        synchronized(reportWriters) { reportWriters[output] = writer }
                        try {
                            source.inputStream().use { input ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    // cancel(true) interrupts this thread. The check between 64
                                    // KiB chunks turns that into InterruptedException, which ends
                                    // as "cancelled".
                                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    writer.bytesWritten += read
                                }
                            }
                        } finally {
                            synchronized(reportWriters) { reportWriters.remove(output) }
                        }
                    }
                    "completed" to JSONObject().put("path", target.path).put("mime", mimeType)
                } catch (e: InterruptedException) {
                    "cancelled" to JSONObject()
                } catch (e: Exception) {
                    "failed" to JSONObject().put("message", e.message)
                }
                // Gone from the running transfers before its final state is reported.
                synchronized(transfers) { transfers.remove(transferId) }
                // Cleared with the task, so a finished entry falls back to "available" or "remote"
                // in getFileTransferStatus.
                transferEntries.remove(transferId)
                state(final, detail)
            }
        }
        promise.resolve(transferId)
    }

    fun cancelFileTransfer(transferId: String, promise: Promise) {
        transferEntries.remove(transferId)
        // Resolves true only if a known, unfinished task was cancelled; an unknown or already
        // finished id gives false.
        promise.resolve(transfers.remove(transferId)?.cancel(true) ?: false)
    }

    fun listBrowsableFileEntries(promise: Promise) = settle(promise) {
        // Only the latest 500 history items are asked for, so files older than those are not
        // listed.
        val items = JSONObject(callEngine("listHistory", JsonArrays.toJsonArray("""{"limit":500}"""))).getJSONArray("items")
        JSONArray((0 until items.length()).map(items::getJSONObject).filter { it.getString("kind") == "file" }).toString()
    }

    /** Whether a file is here: at its path, in the cache, being transferred, or to be fetched. */
    fun getFileTransferStatus(filePath: String?, cachedPath: String?, entryId: String?, filename: String?, mimeType: String?, promise: Promise) =
        settle(promise) {
            // filePath wins over cachedPath; a directory or missing path does not count.
            val local = listOfNotNull(filePath, cachedPath).map(::File).firstOrNull { it.isFile }
            // Checked in this order: a local file found while the entry is still transferring
            // reports "available"; no entry id and no file reports "missing".
            val state = when {
                local != null -> "available"
                entryId != null && entryId in transferEntries.values -> "transferring"
                entryId != null -> "remote"
                else -> "missing"
            }
            // size_bytes and path are null unless a local file was found; name falls back to the
            // local file's name.
            JSONObject().put("state", state).put("path", local?.path ?: JSONObject.NULL).put("name", filename ?: local?.name ?: JSONObject.NULL)
                .put("mime", mimeType ?: JSONObject.NULL).put("size_bytes", local?.length() ?: JSONObject.NULL).toString()
        }

    /** Decodes a small preview of an image file into the cache; its states go out as events. */
    fun prewarmFileThumbnail(filePath: String, mimeType: String, requestId: String?, promise: Promise) {
        // The same id is resolved, sent in every event and used as the thumbnail's file name, so a
        // repeated requestId overwrites its PNG.
        val id = requestId ?: UUID.randomUUID().toString()
        fun state(state: String, path: String? = null) = sendEvent(
            EngineModule.ENGINE_EVENT_ON_THUMBNAIL_PREWARM_STATE_CHANGED, mapOf("requestId" to id, "state" to state, "path" to path),
        )
        // Non-image types get an "unsupported" event and resolve at once, with no task queued.
        if (!mimeType.startsWith("image/")) {
            state("unsupported")
            promise.resolve(id)
            return
        }
        state("started")
        synchronized(prewarms) {
            prewarms[id] = worker.submit {
                val path = try {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(filePath, bounds)
                    var sample = 1
                    // Halves until the long side would drop below THUMBNAIL_SIZE. A 4000x3000
                    // image gives 2000, 1000, 500, then 250 < 256, so sample is 8 and it decodes
                    // near 500x375. A failed bounds read leaves sample 1.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) sample *= 2
                    val bitmap = BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sample })
                        ?: throw IllegalStateException("not an image")
                    val target = File(File(context.cacheDir, "unic-cache/thumbnails").apply { mkdirs() }, "$id.png")
                    // The quality value is ignored for PNG, which is lossless.
                    target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    target.path
                } catch (e: Exception) {
                    // Any failure, including a null decode, ends as "failed" with no path.
                    null
                }
                synchronized(prewarms) { prewarms.remove(id) }
                // A cancelled task sends no final event, so listeners see no "ready" or "failed"
                // for it.
                if (!Thread.currentThread().isInterrupted) state(if (path != null) "ready" else "failed", path)
            }
        }
        promise.resolve(id)
    }

    fun cancelFileThumbnailPrewarms(promise: Promise) {
        // Counts only tasks that cancel accepted; finished ones count for nothing, yet all are
        // cleared.
        val cancelled = prewarms.values.count { it.cancel(true) }
        prewarms.clear()
        promise.resolve(cancelled)
    }

    fun cancelThumbnailPrewarmRequest(requestId: String, promise: Promise) {
        // Answers false for an unknown or already finished request.
        promise.resolve(prewarms.remove(requestId)?.cancel(true) ?: false)
    }

    /** Copies a file into Downloads; without overwrite an existing name gets a numbered one. */
    fun exportFileToDownloads(filePath: String?, cachedPath: String?, filename: String, mimeType: String?, overwrite: Boolean, promise: Promise) =
        settle(promise) {
            val source = listOfNotNull(filePath, cachedPath).map(::File).firstOrNull { it.isFile } ?: invalid("file is not available")
            val resolver = context.contentResolver
            // Maps every name the query returns to its row id; when two rows share a name, the
            // later row's id is kept.
            val existing = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(1), cursor.getLong(0)) } }.orEmpty()
            var name = filename
            // With overwrite, the old row is deleted and the name is kept. If the name is free,
            // the loop below does not run.
            if (name in existing && overwrite) {
                resolver.delete(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, existing.getValue(name).toString()), null, null)
            } else {
                var index = 1
                // "report.pdf" taken, with "report (1).pdf" also taken, gives "report (2).pdf".
                // "notes" gives "notes (1)". Only the last dot splits, so "a.tar.gz" gives "a.tar
                // (1).gz".
                while (name in existing) name = "${filename.substringBeforeLast('.')} (${index++})" + filename.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType ?: "application/octet-stream")
            }
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: invalid("cannot create download")
            // "wt" truncates, so no bytes of a deleted or earlier file can remain past the new
            // end.
            resolver.openOutputStream(uri, "wt")?.use { output -> source.inputStream().use { it.copyTo(output) } } ?: invalid("cannot write download")
            JSONObject().put("uri", uri.toString()).put("name", name).toString()
        }

    /** Sorts an export manifest's files: all photos and videos are media, otherwise documents. */
    private fun classify(manifest: JSONObject): String {
        val files = manifest.optJSONArray("files") ?: JSONArray()
        val mimes = (0 until files.length()).map { files.getJSONObject(it).optString("mime") }
        // Empty or missing MIME types count as documents.
        val media = mimes.count { it.startsWith("image/") || it.startsWith("video/") }
        val kind = when {
            mimes.isEmpty() -> "empty"
            // One image and one PDF give media 1 of 2, so "mixed"; no files at all gives "empty".
            media == mimes.size -> "media"
            media == 0 -> "documents"
            else -> "mixed"
        }
        // A missing size_bytes counts as 0.
        val bytes = (0 until files.length()).sumOf { files.getJSONObject(it).optLong("size_bytes") }
        return JSONObject().put("kind", kind).put("count", mimes.size).put("total_bytes", bytes).toString()
    }

    fun classifyExportManifest(manifestJson: String, promise: Promise) = settle(promise) { classify(JSONObject(manifestJson)) }

    fun loadExportManifestUri(manifestJson: String, manifestUri: String, promise: Promise) = settle(promise) {
        val loaded = context.contentResolver.openInputStream(Uri.parse(manifestUri))?.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
            ?: invalid("cannot read the manifest")
        val manifest = JSONObject(manifestJson)
        // Keys read from the URI replace the same keys in the given manifest before it is
        // classified.
        loaded.keys().forEach { manifest.put(it, loaded.get(it)) }
        classify(manifest)
    }

    fun openStagedFile(filePath: String, promise: Promise) = settle(promise) {
        val file = File(filePath).takeIf { it.isFile } ?: invalid("staged file is missing")
        val uri = uriFor(file)
        // The type comes from the FileProvider, which derives it from the file's extension.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.contentResolver.getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    }

    /** Where a delivery can take its file from: staged blobs and shared-in files. */
    fun getDeliverySourceCandidates(promise: Promise) = settle(promise) {
        // The queue is copied under its lock, so the JSON is built without holding it.
        val blobs = synchronized(blobQueue) { blobQueue.toList() }.map { JSONObject().put("source", "blob").put("path", it.file.path).put("name", it.file.name) }
        // Each share is a fresh object parsed from its text, so adding "source" leaves the inbox's
        // own objects untouched.
        val shared = shareInbox.stagedFiles().map { JSONObject(it.toString()).put("source", "share") }
        JSONArray(blobs + shared).toString()
    }

    private companion object {
        /**
         * takeRoutes strips this prefix from an intent action to get the action name.
         */
        const val ACTION_PREFIX = "app.prinenor.action."
        const val EXTRA_STARTUP_ENTRY = "app.prinenor.extra.STARTUP_ENTRY_ID"
        const val EXTRA_CONTENT_KIND = "app.prinenor.extra.CONTENT_KIND"
        const val EXTRA_DATE_KEY = "app.prinenor.extra.DATE_KEY"
        /**
         * The launch setting that installTestInjection compares its key with.
         */
        const val TEST_INJECTION_KEY = "UNIC_TEST_INJECTION_KEY"
        /**
         * The long side of a thumbnail is kept at least this size, unless the image is smaller.
         */
        const val THUMBNAIL_SIZE = 256
    }
}
