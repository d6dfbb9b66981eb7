/*
 * Connects engine operations to JavaScript on Android. Engine calls run one at a time on a
 * single-threaded IO scope and are counted in inFlight. Failures become CodedExceptions whose
 * message is tagged with the engine's JSON error code. Exports are staged in a directory, checked
 * as photo or video media where needed, and handed to the system document picker. pendingExport
 * holds the promise until the picker returns. Main-thread work goes through mainHandler, either
 * posted or run synchronously by runOnMain.
 */
package app.prinenor.engine

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.exception.CodedException

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class EngineModule : K9.c_2() {
  private var currentSourceUri: Uri? = null
  @Volatile private var engineStarted = false
  @Volatile private var syncEnabled = false
  private var engineSession: EngineSession? = null
  private var permissionPending = false
  private var pendingPromise: y9.s_2? = null
  private var pendingImport: PendingImport? = null
  /**
   * Non-null while a picker is open; launchExportPicker refuses a second export until this is
   * cleared.
   */
  private var pendingExport: PendingExport? = null

  // Engine work runs one call at a time off the main thread.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
  private val mainHandler = Handler(Looper.getMainLooper())
  private val platformNotifications by lazy { PlatformNotifications(context) }

  // Number of tracked engine calls that have not completed yet.
  private val inFlight = AtomicInteger()

  /**
   * The directory is deleted recursively whenever the picker cannot be launched, so staged copies
   * do not linger.
   */
  private data class StagedExport(val directory: File, val files: List<ExportFile>)

  // Prefixes the error with its JSON "code" so JS can tell engine errors apart.
  private fun formatError(err: Throwable): String {
    // A null message becomes "", which is not valid JSON, so it takes the fallback branch.
    val message = err.message ?: ""
    // A message of {"code":"timeout","message":"x"} yields "[unic:timeout] " followed by the same
    // JSON; valid JSON without a code is tagged internal.
    return try {
      "[unic:" + JSONObject(message).optString("code", "internal") + "] " + message
    } catch (e: Exception) {
      // The original text is dropped here: a plain "boom" message yields [unic:internal]
      // {"code":"internal","message":"operation failed"}.
      val fallback = JSONObject().put("code", "internal").put("message", "operation failed").toString()
      "[unic:internal] $fallback"
    }
  }

  private fun configValue(key: String): String? {
    return readRuntimeConfig(a().a(), key)
  }

  /**
   * Returns false if there is no activity or startActivity throws, so callers can tell whether
   * settings actually opened.
   */
  private fun startAppSettings(action: String): Boolean {
    val activity = a().a() ?: return false
    return runCatching {
      activity.startActivity(Intent(action, Uri.parse("package:" + activity.packageName)))
    }.isSuccess
  }

  /**
   * The counter rises before launch so queued work is counted. invokeOnCompletion also fires on
   * failure or cancellation, and the finally still decrements if onComplete throws.
   */
  private fun runTracked(onComplete: () -> Unit = {}, block: () -> Unit) {
    inFlight.incrementAndGet()
    scope.launch { block() }.invokeOnCompletion {
      try {
        onComplete()
      } finally {
        inFlight.decrementAndGet()
      }
    }
  }

  // Lists the places where data of an older install may live.
  private fun legacyDataPaths(): String {
    fun addCanonicalPath(array: JSONArray, file: File) {
      // The canonical form resolves symlinks and ".."; if that throws, the absolute path is listed
      // instead.
      val canonicalPath = try {
        file.canonicalPath
      } catch (e: Exception) {
        file.absolutePath
      }
      array.put(canonicalPath)
    }

    val androidContext = context
    // Makes sure the app-specific external directory exists.
    androidContext.getExternalFilesDir(null)
    val databaseCandidates = JSONArray()
    val attachmentRoots = JSONArray()
    // The configured legacy database comes first, ahead of the two default locations.
    val legacyDb = configValue("UNIC_MOBILE_LEGACY_DB")
    if (legacyDb != null) {
      addCanonicalPath(databaseCandidates, File(legacyDb))
    }
    addCanonicalPath(databaseCandidates, File(File(androidContext.filesDir, "SQLite"), "prinenor.db"))
    addCanonicalPath(databaseCandidates, androidContext.getDatabasePath("prinenor.db"))
    val legacyAttachments = configValue("UNIC_MOBILE_LEGACY_ATTACHMENTS")
    if (legacyAttachments != null) {
      // The list is split on the path separator, and blank entries are skipped: "/a: :/b" adds
      // only /a and /b.
      for (entry in legacyAttachments.split(File.pathSeparatorChar)) {
        val trimmed = entry.trim()
        if (trimmed.length > 0) {
          addCanonicalPath(attachmentRoots, File(trimmed))
        }
      }
    }
    addCanonicalPath(attachmentRoots, File(androidContext.filesDir, "clipboards"))
    addCanonicalPath(attachmentRoots, File(androidContext.cacheDir, "temp_files"))
    // Result: {"database_candidates":[...],"attachment_roots":[...]}, with configured paths before
    // defaults in each array.
    return JSONObject()
      .put("database_candidates", databaseCandidates)
      .put("attachment_roots", attachmentRoots)
      .toString()
  }

  private fun toCodedException(err: Throwable): CodedException {
    return CodedException("UnicEngineError", formatError(err), err)
  }

  // Runs the block on the main thread and waits for its result.
  @Suppress("UNCHECKED_CAST")
  private fun <T> runOnMain(block: () -> T): T {
    // On the main thread the block runs directly, because posting and then waiting would block the
    // looper that has to run it.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return block()
    }
    val latch = CountDownLatch(1)
    var result: T? = null
    var error: Throwable? = null
    mainHandler.post {
      try {
        result = block()
      } catch (e: Throwable) {
        error = e
      } finally {
        latch.countDown()
      }
    }
    // The caller blocks until the posted block finishes; any throwable it raised is rethrown on
    // the caller's thread.
    latch.await()
    val thrown = error
    if (thrown != null) {
      throw thrown
    }
    return result as T
  }

  private fun resolveMediaMimeType(file: ExportFile): String {
    // Checks run in order: a declared image or video type is trusted, any other non-empty type
    // except octet-stream is rejected, and only octet-stream or empty types are sniffed.
    if (file.mimeType.startsWith("image/") || file.mimeType.startsWith("video/")) {
      return file.mimeType
    }
    if (file.mimeType != "application/octet-stream" && file.mimeType.length > 0) {
      throw codedError("unsupported", "file is not photo or video media")
    }
    // Sniff images from their header without decoding the pixels.
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.localFile.path, options)
    val outMimeType = options.outMimeType
    // Width and height are positive only when the header parsed, so a non-image file falls through
    // to the video check.
    if (options.outWidth > 0 && options.outHeight > 0 && outMimeType != null && outMimeType.startsWith("image/")) {
      return outMimeType
    }
    // "clip.MOV" gives "mov"; a name without a dot gives "", which is rejected.
    val extension = file.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (!setOf("mp4", "mov", "m4v").contains(extension)) {
      throw codedError("unsupported", "file is not photo or video media")
    }
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(file.localFile.path)
      if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") {
        val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        // If the container reports no video mime, the type falls back to QuickTime for .mov and
        // MP4 otherwise.
        return if (mime != null && mime.startsWith("video/")) {
          mime
        } else if (extension == "mov") {
          "video/quicktime"
        } else {
          "video/mp4"
        }
      }
    } catch (e: RuntimeException) {
      // Unreadable video: reported as unsupported below.
    } finally {
      // Release failures are swallowed so they cannot replace the return value or the exception
      // already in flight.
      runCatching { retriever.release() }
    }
    throw codedError("unsupported", "file is not photo or video media")
  }

  private fun launchExportPicker(staged: StagedExport, promise: y9.s_2, resultBuilder: ((Any?) -> Any?)? = null) {
    mainHandler.post {
      val activity = a().a()
      if (activity != null && pendingExport == null) {
        try {
          val intent: Intent
          // One file opens a save dialog titled with its name and typed with its MIME type;
          // several files ask for a destination folder instead.
          if (staged.files.size == 1) {
            val file = staged.files.first()
            intent = Intent("android.intent.action.CREATE_DOCUMENT")
            intent.addCategory("android.intent.category.OPENABLE")
            intent.setType(file.mimeType)
            intent.putExtra("android.intent.extra.TITLE", file.name)
          } else {
            intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
          }
          // This is set before startActivityForResult so it is in place when the result arrives,
          // and it is cleared again if launching throws.
          pendingExport = PendingExport(promise, staged, resultBuilder)
          activity.startActivityForResult(intent, 21764)
          return@post
        } catch (e: Exception) {
          pendingExport = null
          staged.directory.deleteRecursively()
          promise.g(toCodedException(e))
          return@post
        }
      }
      // Reached when no activity is available or another export is pending; the staged copy is
      // removed before the invalid_state error.
      staged.directory.deleteRecursively()
      promise.g(codedError("invalid_state", "document picker unavailable"))
    }
  }

  // Only http(s) URLs on localhost, loopback or site-local hosts are accepted.
  private fun derpMapUrl(): String? {
    val raw = configValue("UNIC_TAILCAT_DERP_MAP_URL") ?: return null
    val trimmed = raw.trim()
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    if (scheme != "http" && scheme != "https") {
      return null
    }
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // A host that does not resolve is accepted only if it is literally "localhost".
    val address = runCatching { InetAddress.getByName(host) }.getOrNull()
    return if (host == "localhost" || address != null && (address.isLoopbackAddress || address.isSiteLocalAddress)) {
      trimmed
    } else {
      null
    }
  }
}
