/*
 * Connects the JS side to the native engine and to Android clipboard, sharing, permission and
 * image-picker features. OnCreate builds the coroutine scope, executor and EngineBridge, and hands
 * the bridge the same activity holder, blob queue and report-writer map this class keeps, so both
 * sides work on one set of state. Most JS functions pass their arguments and promise straight to
 * the bridge, which settles the promise. Image picking runs in two halves: launchImagePicker
 * stores imagePickerRequest and starts the picker, and handleActivityResult takes that request
 * back and settles its promise. On destroy the module stays up while any work is pending, and only
 * shuts down once none is left.
 */
package app.prinenor.engine

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Expo module exposing the Unic engine to JS.
 */
class EngineModule : Module() {
  /**
   * Passed to the bridge in OnCreate. The foreground hook puts the current activity in it and the
   * background hook clears it, so it holds an activity only while the app is in the foreground.
   */
  val activityHolder = EngineActivityHolder()
  /**
   * FIFO of staged exports, shared by reference with the bridge. handleActivityResult appends
   * picked images with addLast. Its size is what the export-blob-count function returns, and a
   * non-empty queue on foreground triggers the pending-work event.
   */
  val blobQueue = ArrayDeque<EngineExportBlob>()
  /**
   * IdentityHashMap compares streams by reference, so two streams that are equal() still map to
   * separate writers. The same map instance is given to the bridge.
   */
  val reportWriters = java.util.IdentityHashMap<java.io.OutputStream, EngineReportWriter>()
  /**
   * These three lateinit values are assigned only in OnCreate, and reading one earlier throws
   * UninitializedPropertyAccessException. shutdown checks isInitialized for scope and executor but
   * not for bridge.
   */
  lateinit var scope: CoroutineScope
  lateinit var executor: ExecutorService
  lateinit var bridge: EngineBridge

  // True while any call, capture, picker or other request is still outstanding.
  private val hasPendingWork = {
    starting || activeCalls.get() > 0 || capturing || stopping || pendingScan != null ||
      pendingDocumentPick != null || imagePickerRequest != null || pendingExport != null || pendingShare != null
  }

  /**
   * Name is the key JS uses to look up this module. Lifecycle hooks, functions and events are all
   * registered on the same builder.
   */
  override fun definition() =
    ModuleDefinition {
      Name("UnicEngine")
      registerLifecycle()
      registerFunctions()
      registerEvents()
    }

  private fun ModuleDefinitionBuilder.registerLifecycle() {
    OnCreate {
      // The !! throws if no React context exists. The application context is taken so that the
      // diagnostics and the bridge hold no Activity.
      val context = appContext.reactContext!!.applicationContext
      EngineDiagnostics.ensureStorage(context)
      // With SupervisorJob, a failing child coroutine cancels neither the scope nor its siblings.
      // Dispatchers.Default keeps staging and startup off the main thread.
      scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      executor = EngineExecutors.newEngineExecutor()
      bridge =
        EngineBridge(
          context = context,
          activityHolder = activityHolder,
          blobQueue = blobQueue,
          reportWriters = reportWriters,
        )
      // Startup runs in the background, so OnCreate returns before the engine is up. runCatching
      // swallows any exception, so a failed startup is not rethrown here.
      scope.launch {
        runCatching {
          logTiming("startupEntry", startupStartedAtMs, EngineClock.nowMillis())
          // The migration-source cache directory is removed on every create, before startEngine
          // runs.
          File(this@EngineModule.context.cacheDir, "unic-migration-source").deleteRecursively()
          startEngine()
        }
      }
      // This flag is set at once, without waiting for the launched startup to finish.
      EngineSignals.engineAlive = true
      // The bridge starts here only if JS has already reported ready. Otherwise the
      // JS-runtime-ready function starts it later.
      if (EngineSignals.runtimeReady) {
        bridge.start()
      }
    }
    OnActivityEntersForeground {
      // as? turns any activity that isn't a FragmentActivity into null, and the holder is then
      // updated with null.
      activityHolder.update(appContext.activityProvider?.currentActivity as? FragmentActivity)
      activityHolder.markForegrounded()
      if (EngineSignals.runtimeReady) {
        bridge.start()
      }
      // Tells JS to resume work that was left queued or still in flight while the app was in the
      // background.
      if (blobQueue.isNotEmpty() || bridge.isActive()) {
        this@EngineModule.sendEvent(ENGINE_EVENT_ON_PENDING_WORK)
      }
    }
    OnActivityEntersBackground {
      activityHolder.clear()
    }
    OnDestroy {
      // When work is still outstanding, executor and scope are left running and JS is told to
      // finish the work. Only an idle module is shut down.
      if (hasPendingWork()) {
        EngineSignals.engineAlive = true
        this@EngineModule.sendEvent(ENGINE_EVENT_ON_PENDING_WORK)
      } else {
        shutdown()
      }
    }
    // Every result is forwarded, and handleActivityResult drops all that don't carry
    // REQUEST_IMAGE_PICKER.
    OnActivityResult { activity, payload ->
      handleActivityResult(activity, payload.requestCode, payload.resultCode, payload.data)
    }
  }

  /**
   * Functions that take a Promise leave settling it to the callee. Functions without one return
   * their value directly to JS.
   */
  private fun ModuleDefinitionBuilder.registerFunctions() {
    AsyncFunction(ENGINE_OPERATION_EXPORT_BLOB_COUNT) {
      blobQueue.size
    }
    AsyncFunction(ENGINE_OPERATION_FLUSH_DURABLE_PATH) { filePath: String ->
      EngineDiagnostics.flushDurablePath(appContext.reactContext!!.applicationContext, filePath)
    }
    AsyncFunction(ENGINE_OPERATION_HAS_PENDING_WORK) {
      hasPendingWork()
    }

    // Bootstrap + lifecycle
    AsyncFunction(ENGINE_OPERATION_START) {
      // bridge.start is reached from OnCreate, from foreground entry, from JS-runtime-ready and
      // from here, so it can run several times in one process.
      bridge.start()
    }
    AsyncFunction(ENGINE_OPERATION_LEAVE_FOREGROUND) {
      bridge.leaveForeground()
    }
    AsyncFunction(ENGINE_OPERATION_PREPARE_PENDING_WORK_SHUTDOWN) { promise: Promise ->
      bridge.preparePendingWorkShutdown(promise)
    }
    AsyncFunction(ENGINE_OPERATION_JS_RUNTIME_READY) {
      // runtimeReady is set before start, so later foreground entries start the bridge too.
      EngineSignals.runtimeReady = true
      EngineSignals.engineAlive = true
      bridge.start()
    }

    // Pending actions / intents
    AsyncFunction(ENGINE_OPERATION_GET_PENDING_ACTION) {
      bridge.getPendingAction()
    }
    AsyncFunction(ENGINE_OPERATION_GET_STARTUP_ENTRY) {
      bridge.getStartupEntryDto()
    }
    AsyncFunction(ENGINE_OPERATION_CONSUME_PENDING_ACTION) { actionId: String ->
      bridge.consumePendingAction(actionId)
    }
    AsyncFunction(ENGINE_OPERATION_GET_SHARE_ROUTE) {
      bridge.getShareRoute()
    }
    AsyncFunction(ENGINE_OPERATION_CONSUME_SHARE_ROUTE) { tokenId: String ->
      bridge.consumeShareRoute(tokenId)
    }
    AsyncFunction(ENGINE_OPERATION_GET_PENDING_SETTINGS_ROUTE) {
      bridge.getPendingSettingsRoute()
    }
    AsyncFunction(ENGINE_OPERATION_CONSUME_PENDING_SETTINGS_ROUTE) {
      bridge.consumePendingSettingsRoute()
    }

    // Clipboard
    AsyncFunction(ENGINE_OPERATION_READ_LATEST_CLIPBOARD) { promise: Promise ->
      bridge.callEngine("readLatestClipboard", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_WRITE_ENCRYPTED_CLIPBOARD) { encryptedLocalContentJson: String, payload: String, targetEntryId: String, clientTicketId: String?, promise: Promise ->
      bridge.callEngineWithArgs("writeEncryptedClipboard", encryptedLocalContentJson, payload, targetEntryId, clientTicketId, promise)
    }
    // Returns once the copy is posted to the main thread, not when the clipboard has been written.
    AsyncFunction(ENGINE_OPERATION_COPY_TEXT) { text: String, sensitive: Boolean ->
      copyTextToClipboard(text, sensitive)
    }

    // Cross-device peers + status
    AsyncFunction(ENGINE_OPERATION_LIST_PEERS) { promise: Promise ->
      bridge.callEngine("listPeers", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CONNECT_PEER) { transferToken: String, promise: Promise ->
      bridge.callEngine("connectPeer", transferToken, promise)
    }
    AsyncFunction(ENGINE_OPERATION_OPEN_QR_SCANNER) { promise: Promise ->
      bridge.callEngine("openQrScanner", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_GENERATE_TRANSFER_TOKEN) { promise: Promise ->
      bridge.callEngine("generateTransferToken", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_GET_PEER_STATUSES) { promise: Promise ->
      bridge.callEngine("getPeerStatuses", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_GET_SYNC_SETTINGS) { promise: Promise ->
      bridge.callEngine("getSyncSettings", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_SAVE_SYNC_SETTINGS) { settingsJson: String, promise: Promise ->
      bridge.callEngineWithArgs("saveSyncSettings", settingsJson, promise)
    }

    // Entries + resource fetch + delete
    AsyncFunction(ENGINE_OPERATION_FETCH_ENTRIES) { fromMs: Long?, toMs: Long?, limit: Int, offset: Int, promise: Promise ->
      bridge.callEngineWithArgs("fetchEntries", fromMs, toMs, limit, offset, promise)
    }
    AsyncFunction(ENGINE_OPERATION_DELETE_ENTRY) { entryId: String, promise: Promise ->
      bridge.callEngine("deleteEntry", entryId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_FETCH_ENTRY_RESOURCE) { resourceJson: String, promise: Promise ->
      bridge.callEngine("fetchEntryResource", resourceJson, promise)
    }

    // Cloud device sync
    AsyncFunction(ENGINE_OPERATION_GET_DEVICE_CONNECTION_INFO) { promise: Promise ->
      bridge.callEngine("getDeviceConnectionInfo", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_SAVE_PAIRED_DEVICE) { deviceId: String, deviceName: String, publicKey: String, promise: Promise ->
      bridge.callEngineWithArgs("savePairedDevice", deviceId, deviceName, publicKey, promise)
    }
    AsyncFunction(ENGINE_OPERATION_LIST_PAIRED_DEVICES) { promise: Promise ->
      bridge.callEngine("listPairedDevices", null, promise)
    }
    AsyncFunction(ENGINE_OPERATION_REMOVE_PAIRED_DEVICE) { deviceId: String, promise: Promise ->
      bridge.callEngine("removePairedDevice", deviceId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_UPDATE_DEVICE_PUBKEY) { deviceId: String, publicKey: String, promise: Promise ->
      bridge.callEngineWithArgs("updateDevicePubkey", deviceId, publicKey, promise)
    }
    AsyncFunction(ENGINE_OPERATION_RENAME_PAIRED_DEVICE) { deviceId: String, name: String, promise: Promise ->
      bridge.callEngineWithArgs("renamePairedDevice", deviceId, name, promise)
    }
    AsyncFunction(ENGINE_OPERATION_DERIVE_EXTENSION_SECRET) { leasePassword: String, promise: Promise ->
      bridge.callEngine("deriveExtensionSecret", leasePassword, promise)
    }
    AsyncFunction(ENGINE_OPERATION_GET_CLOUD_RELAY_USAGE) { promise: Promise ->
      val usage = bridge.cloudRelayUsage()
      scope.launch {
        try {
          promise.resolve(usage.snapshot())
        } catch (e: Exception) {
          promise.reject(e as? CodedException ?: toCodedException(e))
        }
      }
    }
    AsyncFunction(ENGINE_OPERATION_ACTIVATE_STARTUP_ENTRY) { entryId: String, contentKind: String, dateKey: String?, promise: Promise ->
      bridge.callEngineWithArgs("activateStartupEntry", entryId, contentKind, dateKey, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CLEAR_STARTUP_ENTRY_ACTIVATION) { entryId: String, promise: Promise ->
      bridge.callEngine("clearStartupEntryActivation", entryId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_BIND_ANDROID_APP_LIFECYCLE) { promise: Promise ->
      appContext.currentActivity?.let { EngineSync.bindAndroidAppLifecycle(it) }
      promise.resolve(null)
    }

    AsyncFunction(ENGINE_OPERATION_INSTALL_TEST_INJECTION) { key: String, promise: Promise ->
      bridge.installTestInjection(key, promise)
    }
    AsyncFunction(ENGINE_OPERATION_INJECT_CLIPBOARD_TEXT) { body: String, promise: Promise ->
      bridge.injectClipboardText(body, promise)
    }
    AsyncFunction(ENGINE_OPERATION_READ_STARTUP_ENTRY_REQUIRED_ACTION) { promise: Promise ->
      bridge.readStartupEntryRequiredAction(promise)
    }
    AsyncFunction(ENGINE_OPERATION_CLIPBOARD_WRITE) { plainText: String, entryId: String, promise: Promise ->
      bridge.clipboardWrite(plainText, entryId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CLIPBOARD_CLEAR) { promise: Promise ->
      bridge.clipboardClear(promise)
    }
    AsyncFunction(ENGINE_OPERATION_CAPTURE_CLIPBOARD_NOW) { promise: Promise ->
      bridge.captureClipboardNow(promise)
    }
    AsyncFunction(ENGINE_OPERATION_RECEIVER_P2P_DIAGNOSTICS) { promise: Promise ->
      bridge.receiverP2pDiagnostics(promise)
    }
    // Files
    AsyncFunction(ENGINE_OPERATION_SHARE_FILE) { contentsJson: String, filename: String?, mimeType: String, promise: Promise ->
      bridge.shareFile(contentsJson, filename, mimeType, promise)
    }
    AsyncFunction(ENGINE_OPERATION_TRANSFER_FILE) { entryId: String, filename: String?, mimeType: String, promise: Promise ->
      bridge.transferFile(entryId, filename, mimeType, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CANCEL_FILE_TRANSFER) { transferId: String, promise: Promise ->
      bridge.cancelFileTransfer(transferId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_LIST_BROWSABLE_FILE_ENTRIES) { promise: Promise ->
      bridge.listBrowsableFileEntries(promise)
    }
    AsyncFunction(ENGINE_OPERATION_GET_FILE_TRANSFER_STATUS) { filePath: String?, cachedPath: String?, entryId: String?, filename: String?, mimeType: String?, promise: Promise ->
      bridge.getFileTransferStatus(filePath, cachedPath, entryId, filename, mimeType, promise)
    }
    AsyncFunction(ENGINE_OPERATION_PREWARM_FILE_THUMBNAIL) { filePath: String, mimeType: String, requestId: String?, promise: Promise ->
      bridge.prewarmFileThumbnail(filePath, mimeType, requestId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CANCEL_FILE_THUMBNAIL_PREWARMS) { promise: Promise ->
      bridge.cancelFileThumbnailPrewarms(promise)
    }
    AsyncFunction(ENGINE_OPERATION_CANCEL_THUMBNAIL_PREWARM_REQUEST) { requestId: String, promise: Promise ->
      bridge.cancelThumbnailPrewarmRequest(requestId, promise)
    }
    AsyncFunction(ENGINE_OPERATION_EXPORT_FILE_TO_DOWNLOADS) { filePath: String?, cachedPath: String?, filename: String, mimeType: String?, overwrite: Boolean, promise: Promise ->
      bridge.exportFileToDownloads(filePath, cachedPath, filename, mimeType, overwrite, promise)
    }
    AsyncFunction(ENGINE_OPERATION_CLASSIFY_EXPORT_MANIFEST) { manifestJson: String, promise: Promise ->
      bridge.classifyExportManifest(manifestJson, promise)
    }
    AsyncFunction(ENGINE_OPERATION_LOAD_EXPORT_MANIFEST_URI) { manifestJson: String, manifestUri: String, promise: Promise ->
      bridge.loadExportManifestUri(manifestJson, manifestUri, promise)
    }
    AsyncFunction(ENGINE_OPERATION_OPEN_STAGED_FILE) { filePath: String, promise: Promise ->
      bridge.openStagedFile(filePath, promise)
    }
    // Permission is asked only for camera capture. The picker is launched from the main-thread
    // block posted by withCameraPermission.
    AsyncFunction(ENGINE_OPERATION_PICK_IMAGE) { fromCamera: Boolean, promise: Promise ->
      withCameraPermission(fromCamera, promise) {
        launchImagePicker(promise, fromCamera)
      }
    }

    AsyncFunction(ENGINE_OPERATION_GET_DELIVERY_SOURCE_CANDIDATES) { promise: Promise ->
      bridge.getDeliverySourceCandidates(promise)
    }
    // Notification permission is asked only when notify is true. Staging then runs on the Default
    // dispatcher.
    AsyncFunction(ENGINE_OPERATION_COPY_FILES_TO_CLIPBOARD) { contentsJson: String, copyToClipboard: Boolean, notify: Boolean, promise: Promise ->
      withNotificationPermission(notify, promise) {
        scope.launch {
          try {
            // Bad contents JSON or a staging failure throws here and ends in the catch below as a
            // rejection.
            val staged = stageFiles(contentsJson)
            if (copyToClipboard) {
              try {
                copyStagedFilesToClipboard(staged)
                promise.resolve(true)
              } finally {
                // The staging directory is deleted after the clipboard copy, whether the copy
                // returns or throws.
                staged.directory.deleteRecursively()
              }
            } else {
              // saveStagedFiles is given the promise and settles it itself.
              saveStagedFiles(staged, promise)
            }
          } catch (e: Exception) {
            promise.reject(e as? CodedException ?: toCodedException(e))
          }
        }
      }
    }
    // filesJson is a JSON array of strings, and each string is a contents JSON that is staged on
    // its own.
    AsyncFunction(ENGINE_OPERATION_SHARE_FILES) { filesJson: String, text: String?, promise: Promise ->
      scope.launch {
        // The list is declared outside try so the catch can delete every directory staged before a
        // failure.
        val stagedList = ArrayList<StagedFiles>()
        try {
          val array = JSONArray(filesJson)
          for (i in 0 until array.length()) {
            stagedList.add(stageFiles(array.getString(i)))
          }
          val files = stagedList.flatMap { it.files }
          val context = context
          // The authority is the package name plus ".unic.fileprovider". FileProvider throws
          // IllegalArgumentException for a file outside its configured paths, and the catch then
          // rejects.
          val uris =
            ArrayList(
              files.map { FileProvider.getUriForFile(context, context.packageName + ".unic.fileprovider", it.file) },
            )
          // With no files there are no URIs and ACTION_SEND carries only the text. One URI also
          // uses ACTION_SEND, and two or more use ACTION_SEND_MULTIPLE.
          val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
          intent.type =
            when {
              files.isEmpty() -> "text/plain"
              files.all { it.mimeType == files.first().mimeType } -> files.first().mimeType
              files.all { it.mimeType.startsWith("image/") } -> "image/*"
              else -> "*/*"
            }
          if (!text.isNullOrEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
          }
          if (uris.isNotEmpty()) {
            if (uris.size == 1) {
              intent.putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
              intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            // Android applies the read-grant flag to URIs in data and clipData, not to extras.
            // Putting every stream URI in clipData therefore lets the chosen app open each one.
            val clip = ClipData.newRawUri("Unic", uris.first())
            for (uri in uris.drop(1)) {
              clip.addItem(ClipData.Item(uri))
            }
            intent.clipData = clip
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
          // The chooser must start from an activity on the main thread. A missing foreground
          // activity raises invalid_state.
          runOnMain {
            val activity =
              appContext.currentActivity
                ?: throw newCodedError("invalid_state", "no foreground activity")
            activity.startActivity(Intent.createChooser(intent, null))
          }
          // On success the staged files are kept, because the receiving app reads them after the
          // chooser closes.
          promise.resolve(null)
        } catch (e: Exception) {
          for (staged in stagedList) {
            staged.directory.deleteRecursively()
          }
          promise.reject(e as? CodedException ?: toCodedException(e))
        }
      }
    }
  }

  /**
   * Both branches write the clipboard on the main thread with the label "Unic".
   */
  private fun copyTextToClipboard(text: String, sensitive: Boolean) {
    val context = context
    runOnMain(
      if (sensitive) {
        {
          val clipboard = context.getSystemService(ClipboardManager::class.java)
          val clip = ClipData.newPlainText("Unic", text)
          val description = clip.description
          val extras = PersistableBundle()
          // This ClipDescription extra marks the text as sensitive, so the system clipboard
          // preview can hide it.
          extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
          description.extras = extras
          clipboard.setPrimaryClip(clip)
        }
      } else {
        {
          val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setPrimaryClip(ClipData.newPlainText("Unic", text))
        }
      },
    )
  }

  /**
   * Posts to the main looper, so action always runs on the main thread, either right away or from
   * the permission callback.
   */
  private fun withCameraPermission(
    required: Boolean,
    promise: Promise,
    action: () -> Unit,
  ) {
    Handler(Looper.getMainLooper()).post {
      val permissions = appContext.permissions
      // When not required or already granted, action runs at once. With no permissions module the
      // promise is rejected. Otherwise action runs only if the answer is GRANTED, and any other
      // status or a missing entry rejects.
      if (required && (permissions == null || !permissions.hasGrantedPermissions("android.permission.CAMERA"))) {
        if (permissions == null) {
          promise.reject(newCodedError("permission_denied", "camera access unavailable"))
          return@post
        }
        permissions.askForPermissions(
          PermissionsResponseListener { result ->
            if (result["android.permission.CAMERA"]?.status == PermissionsStatus.GRANTED) {
              action()
            } else {
              promise.reject(newCodedError("permission_denied", "camera access denied"))
            }
          },
          "android.permission.CAMERA",
        )
        // Returning here keeps action from running before the user has answered the dialog.
        return@post
      }
      action()
    }
  }

  /**
   * Works like withCameraPermission, but the check applies only from SDK 33, where
   * POST_NOTIFICATIONS became a runtime permission. Below that, action runs at once.
   */
  private fun withNotificationPermission(
    required: Boolean,
    promise: Promise,
    action: () -> Unit,
  ) {
    Handler(Looper.getMainLooper()).post {
      val permissions = appContext.permissions
      if (required && Build.VERSION.SDK_INT >= 33 &&
        (permissions == null || !permissions.hasGrantedPermissions("android.permission.POST_NOTIFICATIONS"))
      ) {
        if (permissions == null) {
          promise.reject(newCodedError("permission_denied", "notifications unavailable"))
          return@post
        }
        permissions.askForPermissions(
          PermissionsResponseListener { result ->
            if (result["android.permission.POST_NOTIFICATIONS"]?.status == PermissionsStatus.GRANTED) {
              action()
            } else {
              promise.reject(newCodedError("permission_denied", "notification access denied"))
            }
          },
          "android.permission.POST_NOTIFICATIONS",
        )
        return@post
      }
      action()
    }
  }

  private fun launchImagePicker(
    promise: Promise,
    fromCamera: Boolean,
  ) {
    // Only one picker request can be open at a time, because the result handler keeps just one
    // imagePickerRequest.
    if (imagePickerRequest != null) {
      promise.reject(newCodedError("invalid_state", "image picker already open"))
      return
    }
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject(newCodedError("invalid_state", "no foreground activity"))
      return
    }
    var cameraFile: File? = null
    try {
      val intent: Intent
      if (fromCamera) {
        val directory = File(activity.cacheDir, "unic-cache/camera")
        directory.mkdirs()
        // createTempFile adds a unique part to the name, so repeated captures never collide in the
        // camera cache directory.
        val file = File.createTempFile("camera-", ".jpg", directory)
        cameraFile = file
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".unic.fileprovider", file)
        intent = Intent("android.media.action.IMAGE_CAPTURE")
        // The camera app writes the full image to this URI, which is why handleActivityResult
        // reads the file and not the result intent.
        intent.putExtra("output", uri)
        // The URI goes into clipData so that the read and write grant flags reach the camera app.
        intent.clipData = ClipData.newRawUri("Unic", uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      } else {
        intent =
          if (Build.VERSION.SDK_INT >= 33) {
            // From SDK 33 the system photo picker is used. Earlier versions fall back to
            // OPEN_DOCUMENT limited to openable images.
            Intent("android.provider.action.PICK_IMAGES").setType("image/*")
          } else {
            Intent("android.intent.action.OPEN_DOCUMENT")
              .addCategory("android.intent.category.OPENABLE")
              .setType("image/*")
          }
        cameraFile = null
      }
      // The request is stored before the activity starts, so a result arriving early still finds
      // it.
      imagePickerRequest = ImagePickerRequest(promise, cameraFile)
      activity.startActivityForResult(intent, REQUEST_IMAGE_PICKER)
    } catch (e: ActivityNotFoundException) {
      imagePickerRequest = null
      cameraFile?.delete()
      promise.reject(newCodedError("unsupported", "image picker unavailable"))
    } catch (e: Exception) {
      imagePickerRequest = null
      cameraFile?.delete()
      promise.reject(toCodedException(e))
    }
  }

  /**
   * Clearing the request before any other work makes a repeated result for the same code return at
   * the null check.
   */
  fun handleActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    if (requestCode != REQUEST_IMAGE_PICKER) return
    val request = imagePickerRequest ?: return
    imagePickerRequest = null
    val cameraFile = request.cameraFile
    // A cancelled or failed picker resolves with null, not a rejection, and removes the unused
    // camera file.
    if (resultCode != Activity.RESULT_OK) {
      cameraFile?.delete()
      request.promise.resolve(null)
      return
    }
    safeRun {
      // The camera file comes first. For gallery picks cameraFile is null, so the URI from the
      // result data is used.
      val uri = cameraFile?.let(Uri::fromFile) ?: data?.data
      val resolvedUri =
        uri
          ?: run {
            request.promise.reject(newCodedError("invalid_content", "no image selected"))
            return@safeRun
          }
      // The image is copied into a staging directory. After that, the camera temp file is no
      // longer needed and is deleted.
      val picked =
        loadStagedExport(
          imageStagingAction(appContext.reactContext!!.applicationContext, resolvedUri),
        )
      cameraFile?.delete()
      // single() throws unless staging produced exactly one file. The blob keeps the staging
      // directory as sourceDirectory, with count 1.
      blobQueue.addLast(EngineExportBlob(file = picked.files.single().file, count = 1, sourceDirectory = picked.directory))
      // JS gets the staged file path, or null if the file no longer exists.
      request.promise.resolve(
        picked.files.single().file.path.takeIf { picked.files.single().file.exists() },
      )
    }
  }

  /**
   * Declares the event names JS can subscribe to. sendEvent in this class uses
   * ENGINE_EVENT_ON_PENDING_WORK.
   */
  private fun ModuleDefinitionBuilder.registerEvents() {
    Events(
      ENGINE_EVENT_ON_PENDING_WORK,
      ENGINE_EVENT_ON_CLIPBOARD_CHANGED,
      ENGINE_EVENT_ON_ENTRY_SYNC_STATE_CHANGED,
      ENGINE_EVENT_ON_FILE_TRANSFER_STATUS,
      ENGINE_EVENT_ON_FILE_TRANSFER_STATE_CHANGED,
      ENGINE_EVENT_ON_THUMBNAIL_PREWARM_STATE_CHANGED,
    )
  }

  /**
   * The executor stops taking tasks, and the caller waits up to HANGUP_TIMEOUT_SECONDS for running
   * ones before the scope is cancelled. The result of awaitTermination is not checked. The
   * isInitialized guards let this run even if OnCreate never did.
   */
  fun shutdown() {
    if (this::executor.isInitialized) {
      executor.shutdown()
      executor.awaitTermination(EngineConfig.HANGUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }
    if (this::scope.isInitialized) scope.cancel()
  }

  companion object {
    /**
     * Matched in handleActivityResult to pick out image-picker results among all activity results.
     */
    const val REQUEST_IMAGE_PICKER = 0x5503
  }
}
