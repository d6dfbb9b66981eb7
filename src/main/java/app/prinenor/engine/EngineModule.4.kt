/*
 * Connects a native engine to a JavaScript-facing module. It turns files the user picks into
 * engine submissions, writes staged exports to document destinations, and sends share intents into
 * the engine. Calls that arrive before the engine is ready are held as one pending call.
 * Cancelling that call resolves its promise with a cancelled result. The engine client is created
 * lazily under the object lock and refused once the client is closed. Failures reject promises as
 * coded errors.
 */
package app.prinenor.engine

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class EngineModule : K9.c_2() {
  private var engine: EngineClient? = null
  private val migrationHandler: MigrationHandlerBase
  /**
   * Read by enqueueAction to choose between running now and parking the call, and read by the
   * client's isActive callback each time it is invoked.
   */
  @Volatile private var engineReady = false
  private var pendingPromise: y9.s_2? = null
  private var pendingCall: PendingCall? = null
  private var clientClosed = false
  /**
   * Set by handleIntent before intent processing starts, and reported through the client's
   * isImporting callback.
   */
  @Volatile private var handlingIntent = false
  @Volatile private var active = false
  private val onComplete: () -> Unit
  private val mainHandler = Handler(Looper.getMainLooper())
  private val pendingOps = AtomicInteger()
  /**
   * One-shot latch so the intent from a().a() is handed out by takeLaunchIntent at most once, even
   * when threads race.
   */
  private val initialized = AtomicBoolean()
  private val fileStore: FileStore
  private val eventEmitter: ec.O_2
  private var pickerCallbacks: EngineObserver? = null
  private var resultHandler: ExportRequest? = null
  private var nativeBridge: EngineSettings? = null
  private val engineListener: EngineEventRelay
  private var cacheDir: File? = null
  @Volatile private var listening = false
  private var sourceUri: Uri? = null

  /**
   * A null cacheDir makes this a no-op. The field is cleared so a later call does not delete
   * again.
   */
  private fun clearCacheDir() {
    cacheDir?.deleteRecursively()
    cacheDir = null
  }

  /**
   * Returns null for non-share intents and for every call after the first successful one.
   * handleIntent also sets the latch when it processes that same intent instance.
   */
  private fun takeLaunchIntent(): Intent? {
    val current = a().a()?.intent ?: return null
    if (!isShareIntent(current)) return null
    return if (initialized.compareAndSet(false, true)) current else null
  }

  /**
   * Runs the action at once when the engine is ready; otherwise it parks the action as the single
   * pending call. If calls A and then B arrive early, A's cleanup runs and A's promise resolves as
   * cancelled while B waits. Exceptions that are already CodedException pass through unchanged;
   * any other exception is wrapped by createEngineError before promise.g receives it.
   */
  private fun enqueueAction(promise: y9.s_2, cleanup: () -> Unit = {}, action: () -> Unit) {
    val run = {
      runTracked(cleanup) {
        try {
          action()
        } catch (error: Exception) {
          promise.g((error as? CodedException) ?: createEngineError(error))
        }
      }
    }
    if (engineReady) {
      run()
      return
    }
    // Only the latest call waits for the engine; the previous one is cancelled.
    pendingCall?.cancel?.invoke()
    pendingCall =
        PendingCall(run) {
          cleanup()
          runCatching { promise.resolve("{\"cancelled\":true}") }
        }
  }

  private data class StagedExport(val directory: File, val files: List<ExportFile>)

  /**
   * Writes each staged file to a destination supplied by the Storage Access Framework. On any
   * failure, every URI recorded so far is deleted as best effort and the original exception is
   * rethrown.
   */
  private fun exportStagedFiles(staged: StagedExport, destination: Uri) {
    val resolver = getReactContextOrFail().contentResolver
    val createdUris = mutableListOf<Uri>()
    try {
      if (staged.files.size == 1) {
        // With one file the destination is written directly, so a failed copy also deletes the
        // destination document.
        createdUris.add(destination)
        copyFileToUri(staged.files.first(), destination)
        return
      }

      // With several files the destination must be a tree URI. Each file becomes a new child
      // document under the tree's root document.
      val parent =
          DocumentsContract.buildDocumentUriUsingTree(
              destination,
              DocumentsContract.getTreeDocumentId(destination),
          )
      staged.files.forEach { file ->
        val createdUri =
            DocumentsContract.createDocument(resolver, parent, file.mimeType, file.displayName)
        if (createdUri == null) {
          throw buildEngineError("permission_denied", "cannot create document")
        }
        createdUris.add(createdUri)
        copyFileToUri(file, createdUri)
      }
    } catch (error: Exception) {
      createdUris.forEach { uri ->
        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
      }
      throw error
    }
  }

  /**
   * Mode "wt" truncates, so a shorter file leaves no stale tail bytes from earlier content. Both
   * streams are closed even when the copy throws.
   */
  private fun copyFileToUri(file: ExportFile, uri: Uri) {
    val resolver = getReactContextOrFail().contentResolver
    val outputStream =
        resolver.openOutputStream(uri, "wt")
            ?: throw buildEngineError("permission_denied", "cannot write destination")
    outputStream.use { output ->
      FileInputStream(file.file).use { input -> input.copyTo(output) }
    }
  }

  /**
   * Imports a camera file or a content URI as an engine file source, commits it as a submission,
   * and returns {"cancelled":false,"submission":...}.
   */
  internal fun prepareSubmission(
      uri: Uri,
      deviceIdsJson: String? = null,
      sendSessionID: String? = null,
      cameraFile: File? = null,
      requireNonEmpty: Boolean = false,
      documentPicker: Boolean = false,
  ): String {
    var mediaType = "application/octet-stream"
    var selectedName: String? = cameraFile?.name
    // -1 marks an unknown size when the provider reports none.
    var byteSize = cameraFile?.length() ?: -1L
    if (cameraFile != null) {
      if (!cameraFile.isFile || byteSize <= 0L) {
        throw buildEngineError("invalid_argument", "camera returned no image file")
      }
      mediaType = "image/jpeg"
    } else {
      if (uri.scheme != "content") {
        throw buildEngineError("invalid_argument", "invalid selected file")
      }
      val resolver = getReactContextOrFail().contentResolver
      try {
        // Only a SecurityException aborts here. Any other failure keeps application/octet-stream.
        resolver.getType(uri)?.let { mediaType = it }
      } catch (_: SecurityException) {
        throw buildEngineError("permission_denied", "cannot read selected file")
      } catch (_: Exception) {
        // keep the default media type
      }
      try {
        // Missing columns or a null size keep the defaults from above.
        resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
          if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex("_display_name")
            if (nameIndex >= 0) {
              selectedName = cursor.getString(nameIndex)
            }
            val sizeIndex = cursor.getColumnIndex("_size")
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
              byteSize = cursor.getLong(sizeIndex)
            }
          }
        }
      } catch (_: SecurityException) {
        throw buildEngineError("permission_denied", "cannot read selected file")
      } catch (_: Exception) {
        // name and size are optional
      }
    }
    selectedName = selectedName?.takeUnless { it.isBlank() }
    // Falls back to the text after the last '/' of the URI's last path segment, then to "file".
    val baseName =
        selectedName
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeUnless { it.isBlank() }
            ?: "file"
    val extension =
        when (mediaType) {
          "image/heic" -> "heic"
          "image/heif" -> "heif"
          "image/jpeg" -> "jpg"
          else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaType)
        }
    // For example, an unnamed URI ending in "12345" with type image/jpeg becomes "12345.jpg". A
    // provider name "photo.png" is kept unchanged unless requireNonEmpty is set.
    val requestFileName =
        if ((requireNonEmpty || selectedName == null) &&
            extension != null &&
            File(baseName).extension.isEmpty()) {
          "$baseName.$extension"
        } else {
          baseName
        }

    val host = getEngineHost()
    val metadata =
        host
            .importFileSource(
                requestFileName,
                mediaType,
                uri.toString(),
                byteSize,
                "size:$byteSize;uri:${uri.hashCode()}",
                requireNonEmpty,
                sendSessionID,
                documentPicker,
            )
    // optString returns an empty string when lease_id is absent, so a missing lease is rejected.
    val leaseId = JSONObject(metadata).optString("lease_id")
    if (leaseId.isEmpty()) {
      throw buildEngineError("internal", "invalid file handle")
    }

    try {
      val request =
          JSONObject()
              .put("request_id", "mobile-file-${UUID.randomUUID()}")
              .put("lease_id", leaseId)
      // An invalid deviceIdsJson throws a JSONException; the finally block still releases the
      // lease. An empty array leaves device_ids unset.
      if (!deviceIdsJson.isNullOrEmpty()) {
        val deviceIds = JSONArray(deviceIdsJson)
        if (deviceIds.length() > 0) request.put("device_ids", deviceIds)
      }
      val submission = host.commitContent(request.toString(), sendSessionID)
      return JSONObject()
          .put("cancelled", false)
          .put("submission", JSONObject(submission))
          .toString()
    } finally {
      // The lease is always released, even when the commit throws. Errors from the release are
      // swallowed so they cannot replace the result or the original error.
      runCatching { host.releaseContent(leaseId) }
    }
  }

  /**
   * Synchronized so concurrent callers share a single client. check throws IllegalStateException
   * once clientClosed is set.
   */
  @Synchronized
  private fun getEngineClient(): EngineClient {
    check(!clientClosed) { "engine client is closed" }
    return engine
        ?: EngineClient(
                reactContext = getReactContextOrFail(),
                eventListener = engineListener,
                isActive = { engineReady },
                isImporting = { handlingIntent },
                onServiceStopped = {
                  BackgroundSyncController.setConnected(false)
                  engineListener.emitStatus("service_disconnected")
                },
            )
            .also { engine = it }
  }

  private fun getDataDir(): String {
    val context = getReactContextOrFail()
    val fallback = File(context.filesDir, "unic-v2")
    return resolveDirectory("UNIC_MOBILE_DATA_DIR", fallback)
  }

  /**
   * A configured path is canonicalized, and the raw value is used if that fails. The default under
   * filesDir falls back to its absolute path.
   */
  private fun getLegacyDir(): String {
    val configured = readConfigValue("UNIC_MOBILE_V1_DIR")
    if (configured != null) {
      return try {
        File(configured).canonicalPath
      } catch (_: Exception) {
        configured
      }
    }
    val context = getReactContextOrFail()
    val fallback = File(context.filesDir, "PrineNor")
    return try {
      fallback.canonicalPath
    } catch (_: Exception) {
      fallback.absolutePath
    }
  }

  private fun handleIntent(intent: Intent) {
    if (!isShareIntent(intent)) return
    // Identity comparison: when this is the launch intent itself, the latch is set so
    // takeLaunchIntent will not return it again.
    if (a().a()?.intent === intent) initialized.set(true)
    handlingIntent = true
    runTracked { processIntent(intent) }
  }
}
