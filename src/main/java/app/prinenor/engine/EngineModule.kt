/*
 * Exposes the clipboard engine to JavaScript as an Expo native module named PrineNorEngine,
 * turning each JS call into an Engine call and each outcome into a promise resolution or
 * rejection. Most functions share one pattern: a try/catch around an Engine call whose result
 * arrives later in a callback. JSON-string results are normalized through resolveJsonResult, and
 * errors are either wrapped by wrapEngineError or given a per-command message. Events flow the
 * other way: initializeLocalP2pMode registers AppEvents callbacks that forward engine events to
 * the app-level callback held in the companion object. The companion's handler and callback should
 * be set before init, because while they are null the ready, error and event notifications are
 * silently dropped.
 */
package app.prinenor.engine

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.prinenor.engine.EngineModule.Companion.REQUEST_IMAGE_PICKER
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import prinenor.engine.Engine

class EngineModule : Module() {
    companion object {
        /**
         * Held in the companion, so this handler is shared by every EngineModule instance. It
         * receives ready, error and setup-action notifications. Every use except the setup-action
         * function goes through a safe call, so a missing handler drops those notifications.
         */
        private var _eventHandler: EngineEventHandler? = null
        /**
         * Receives (event name, JSON payload) pairs. It is read each time an event fires rather
         * than captured at registration, so swapping it after init redirects later events without
         * re-registering the AppEvents callbacks.
         */
        private var _appEventCallback: ((String, String) -> Unit)? = null

        fun setEventHandler(handler: EngineEventHandler) {
            _eventHandler = handler
        }

        /**
         * Passing null detaches the app from engine events; the AppEvents callbacks stay
         * registered and forward to nothing.
         */
        fun setAppEventCallback(callback: ((String, String) -> Unit)?) {
            _appEventCallback = callback
        }

        /**
         * Clears only the event handler; the app event callback set through setAppEventCallback is
         * left in place.
         */
        fun clearEventHandler() {
            _eventHandler = null
        }

        /**
         * Matched in handleActivityResult to pick out image-picker results among all activity results.
         */
        const val REQUEST_IMAGE_PICKER = 0x5503
        const val REQUEST_EXPORT_PICKER = 21764
        const val REQUEST_CAMERA_SUBMISSION = 0x5505
        private const val BACKUP_METADATA_LIMIT = 1024 * 1024
        const val ENGINE_EVENT_ON_PENDING_WORK = "onPendingWork"
        const val ENGINE_OPERATION_EXPORT_BLOB_COUNT = "exportBlobCount"
        const val ENGINE_OPERATION_FLUSH_DURABLE_PATH = "flushDurablePath"
        const val ENGINE_OPERATION_HAS_PENDING_WORK = "hasPendingWork"
        const val ENGINE_OPERATION_START = "start"
        const val ENGINE_OPERATION_LEAVE_FOREGROUND = "leaveForeground"
        const val ENGINE_OPERATION_PREPARE_PENDING_WORK_SHUTDOWN = "preparePendingWorkShutdown"
        const val ENGINE_OPERATION_JS_RUNTIME_READY = "jsRuntimeReady"
        const val ENGINE_OPERATION_GET_PENDING_ACTION = "getPendingAction"
        const val ENGINE_OPERATION_GET_STARTUP_ENTRY = "getStartupEntry"
        const val ENGINE_OPERATION_CONSUME_PENDING_ACTION = "consumePendingAction"
        const val ENGINE_OPERATION_GET_SHARE_ROUTE = "getShareRoute"
        const val ENGINE_OPERATION_CONSUME_SHARE_ROUTE = "consumeShareRoute"
        const val ENGINE_OPERATION_GET_PENDING_SETTINGS_ROUTE = "getPendingSettingsRoute"
        const val ENGINE_OPERATION_CONSUME_PENDING_SETTINGS_ROUTE = "consumePendingSettingsRoute"
        const val ENGINE_OPERATION_READ_LATEST_CLIPBOARD = "readLatestClipboard"
        const val ENGINE_OPERATION_WRITE_ENCRYPTED_CLIPBOARD = "writeEncryptedClipboard"
        const val ENGINE_OPERATION_COPY_TEXT = "copyText"
        const val ENGINE_OPERATION_LIST_PEERS = "listPeers"
        const val ENGINE_OPERATION_CONNECT_PEER = "connectPeer"
        const val ENGINE_OPERATION_OPEN_QR_SCANNER = "openQrScanner"
        const val ENGINE_OPERATION_GENERATE_TRANSFER_TOKEN = "generateTransferToken"
        const val ENGINE_OPERATION_GET_PEER_STATUSES = "getPeerStatuses"
        const val ENGINE_OPERATION_GET_SYNC_SETTINGS = "getSyncSettings"
        const val ENGINE_OPERATION_SAVE_SYNC_SETTINGS = "saveSyncSettings"
        const val ENGINE_OPERATION_FETCH_ENTRIES = "fetchEntries"
        const val ENGINE_OPERATION_DELETE_ENTRY = "deleteEntry"
        const val ENGINE_OPERATION_FETCH_ENTRY_RESOURCE = "fetchEntryResource"
        const val ENGINE_OPERATION_GET_DEVICE_CONNECTION_INFO = "getDeviceConnectionInfo"
        const val ENGINE_OPERATION_SAVE_PAIRED_DEVICE = "savePairedDevice"
        const val ENGINE_OPERATION_LIST_PAIRED_DEVICES = "listPairedDevices"
        const val ENGINE_OPERATION_REMOVE_PAIRED_DEVICE = "removePairedDevice"
        const val ENGINE_OPERATION_UPDATE_DEVICE_PUBKEY = "updateDevicePubkey"
        const val ENGINE_OPERATION_RENAME_PAIRED_DEVICE = "renamePairedDevice"
        const val ENGINE_OPERATION_DERIVE_EXTENSION_SECRET = "deriveExtensionSecret"
        const val ENGINE_OPERATION_GET_CLOUD_RELAY_USAGE = "getCloudRelayUsage"
        const val ENGINE_OPERATION_ACTIVATE_STARTUP_ENTRY = "activateStartupEntry"
        const val ENGINE_OPERATION_CLEAR_STARTUP_ENTRY_ACTIVATION = "clearStartupEntryActivation"
        const val ENGINE_OPERATION_BIND_ANDROID_APP_LIFECYCLE = "bindAndroidAppLifecycle"
        const val ENGINE_OPERATION_INSTALL_TEST_INJECTION = "installTestInjection"
        const val ENGINE_OPERATION_INJECT_CLIPBOARD_TEXT = "injectClipboardText"
        const val ENGINE_OPERATION_READ_STARTUP_ENTRY_REQUIRED_ACTION = "readStartupEntryRequiredAction"
        const val ENGINE_OPERATION_CLIPBOARD_WRITE = "clipboardWrite"
        const val ENGINE_OPERATION_CLIPBOARD_CLEAR = "clipboardClear"
        const val ENGINE_OPERATION_CAPTURE_CLIPBOARD_NOW = "captureClipboardNow"
        const val ENGINE_OPERATION_RECEIVER_P2P_DIAGNOSTICS = "receiverP2pDiagnostics"
        const val ENGINE_OPERATION_SHARE_FILE = "shareFile"
        const val ENGINE_OPERATION_TRANSFER_FILE = "transferFile"
        const val ENGINE_OPERATION_CANCEL_FILE_TRANSFER = "cancelFileTransfer"
        const val ENGINE_OPERATION_LIST_BROWSABLE_FILE_ENTRIES = "listBrowsableFileEntries"
        const val ENGINE_OPERATION_GET_FILE_TRANSFER_STATUS = "getFileTransferStatus"
        const val ENGINE_OPERATION_PREWARM_FILE_THUMBNAIL = "prewarmFileThumbnail"
        const val ENGINE_OPERATION_CANCEL_FILE_THUMBNAIL_PREWARMS = "cancelFileThumbnailPrewarms"
        const val ENGINE_OPERATION_CANCEL_THUMBNAIL_PREWARM_REQUEST = "cancelThumbnailPrewarmRequest"
        const val ENGINE_OPERATION_EXPORT_FILE_TO_DOWNLOADS = "exportFileToDownloads"
        const val ENGINE_OPERATION_CLASSIFY_EXPORT_MANIFEST = "classifyExportManifest"
        const val ENGINE_OPERATION_LOAD_EXPORT_MANIFEST_URI = "loadExportManifestUri"
        const val ENGINE_OPERATION_OPEN_STAGED_FILE = "openStagedFile"
        const val ENGINE_OPERATION_PICK_IMAGE = "pickImage"
        const val ENGINE_OPERATION_GET_DELIVERY_SOURCE_CANDIDATES = "getDeliverySourceCandidates"
        const val ENGINE_OPERATION_COPY_FILES_TO_CLIPBOARD = "copyFilesToClipboard"
        const val ENGINE_OPERATION_SHARE_FILES = "shareFiles"
        const val ENGINE_EVENT_ON_CLIPBOARD_CHANGED = "onClipboardChanged"
        const val ENGINE_EVENT_ON_ENTRY_SYNC_STATE_CHANGED = "onEntrySyncStateChanged"
        const val ENGINE_EVENT_ON_FILE_TRANSFER_STATUS = "onFileTransferStatus"
        const val ENGINE_EVENT_ON_FILE_TRANSFER_STATE_CHANGED = "onFileTransferStateChanged"
        const val ENGINE_EVENT_ON_THUMBNAIL_PREWARM_STATE_CHANGED = "onThumbnailPrewarmStateChanged"
    }

    /**
     * Every function below resolves or rejects its promise exactly once on each path it takes.
     * Failures that happen inside a callback arrive as a Result, not as an exception, so the
     * surrounding catch only sees exceptions thrown synchronously by the Engine call itself.
     */
    override fun definition() = ModuleDefinition {
        Name("PrineNorEngine")
        registerLifecycle()
        registerFunctions()
        registerEvents()
        registerHelpers()

        // Registers the app event callbacks and initializes the engine for the given mode and device name.
        AsyncFunction("initializeLocalP2pMode") { mode: String, deviceName: String, _: String, promise: Promise ->
            try {
                // Set app event callback to dispatch events to JS
                prinenor.engine.AppEvents.setOnEventCallback { event, json ->
                    _appEventCallback?.invoke(event, json)
                }

                // Flattens the four clipboard event fields into one JSON object so JS receives the
                // same (name, JSON string) shape as other events. For example entry "e1", type
                // "added", origin "d9"/"Phone" yields
                // {"entry_id":"e1","event_type":"added","origin_device_id":"d9","origin_device_name":"Phone"}.
                prinenor.engine.AppEvents.setOnClipboardEventCallback { entryId, eventType, originDeviceId, originDeviceName ->
                    _appEventCallback?.invoke(
                        LocalClipboardEventPayload.EVENT_TYPE,
                        JSONObject().apply {
                            put("entry_id", entryId)
                            put("event_type", eventType)
                            put("origin_device_id", originDeviceId)
                            put("origin_device_name", originDeviceName)
                        }.toString(),
                    )
                }

                // Foreground events serialize themselves through toJson, unlike clipboard events,
                // which are built here from separate arguments.
                prinenor.engine.AppEvents.setOnForegroundEventCallback { event ->
                    _appEventCallback?.invoke(ForegroundEventPayload.EVENT_TYPE, event.toJson())
                }

                // Sent with an empty payload before Engine init starts, so JS hears it before any
                // event that init itself may raise. The callbacks above are registered first for
                // the same reason.
                _appEventCallback?.invoke(LifecycleEvent.INIT_WAITING_SETUP, "")

                // Initialize Engine
                val result = prinenor.engine.Engine.Companion.init(
                    mode,
                    deviceName,
                    null,
                    null,
                )
                // The splash screen is also dismissed in the catch branch, so it goes away whether
                // init succeeds or throws; the OnCreate hook may already have dismissed it.
                SplashScreenController.INSTANCE.dismiss()
                // The native handler is told first and the JS promise is resolved after it, so
                // native-side readiness work starts before the JS await returns.
                _eventHandler?.handleReady()
                promise.resolve(result)
            } catch (e: Exception) {
                SplashScreenController.INSTANCE.dismiss()
                // The message falls back to "unknown error" because Exception.message can be null,
                // while handleError takes a non-null string.
                _eventHandler?.handleError("init_error", e.message ?: "unknown error")
                promise.reject("Engine init failed: ${e.message}", e)
            }
        }

        // Reads the engine's recovery state.
        AsyncFunction("getRecoveryState") { promise: Promise ->
            try {
                // The recovery state is returned as an object and converted with toJson here, so
                // it does not go through resolveJsonResult.
                Engine.getRecoveryState { result ->
                    result
                        .onSuccess { state -> promise.resolve(state.toJson()) }
                        .onFailure { error -> promise.reject("Recovery state check failed: ${error.message}", error) }
                }
            } catch (error: Exception) {
                promise.reject("Failed to query recovery state: ${error.message}", error)
            }
        }

        // Lists the recoverable backup record IDs.
        AsyncFunction("listRecoveryRecords") { promise: Promise ->
            try {
                // The record IDs are serialized as a JSON array string, for example ids a and b
                // become ["a","b"].
                Engine.listRecoveryRecords { result ->
                    result
                        .onSuccess { recordIds -> promise.resolve(recordIds.toJsonArray().toString()) }
                        .onFailure { error -> promise.reject("Recovery record listing failed: ${error.message}", error) }
                }
            } catch (error: Exception) {
                promise.reject("Failed to list recovery records: ${error.message}", error)
            }
        }

        // Hands the device id and root key to the engine for recovery.
        AsyncFunction("injectRecoverySecrets") { deviceId: String, rootKeyHex: String, promise: Promise ->
            try {
                // Resolves with null on success. Both failure routes use the single-argument
                // reject with wrapEngineError, so no per-command message prefix is added here.
                Engine.injectRecoverySecrets(
                    deviceId,
                    rootKeyHex,
                ) { result ->
                    result.fold(
                        onSuccess = { promise.resolve(null) },
                        onFailure = { promise.reject(wrapEngineError(it)) },
                    )
                }
            } catch (e: Exception) {
                promise.reject(wrapEngineError(e))
            }
        }

        // Recovery-sequence commands.
        AsyncFunction("deriveActiveDeviceId") { promise: Promise ->
            try {
                // Like most callback commands below, the engine's string result is parsed and
                // re-serialized by resolveJsonResult, and the failure message is only used if that
                // parsing throws.
                Engine.deriveActiveDeviceId { result ->
                    promise.resolveJsonResult(result, "Active device derivation failed")
                }
            } catch (e: Exception) {
                promise.reject("Failed to derive active device id: ${e.message}", e)
            }
        }

        // The passphrase is nullable and passed through unchanged, so JS may call this with or
        // without one.
        AsyncFunction("enrollThisDevice") { passphrase: String?, promise: Promise ->
            try {
                Engine.enrollThisDevice(passphrase) { result ->
                    promise.resolveJsonResult(result, "Device enrollment failed")
                }
            } catch (e: Exception) {
                promise.reject("Failed to enroll this device: ${e.message}", e)
            }
        }

        AsyncFunction("listTrustedDevices") { promise: Promise ->
            try {
                Engine.listTrustedDevices { result ->
                    promise.resolveJsonResult(result, "Trusted device listing failed")
                }
            } catch (e: Exception) {
                promise.reject("Failed to list trusted devices: ${e.message}", e)
            }
        }

        AsyncFunction("finalizeRecovery") { promise: Promise ->
            try {
                Engine.finalizeRecovery { result ->
                    promise.resolveJsonResult(result, "Recovery finalize failed")
                }
            } catch (e: Exception) {
                promise.reject("Failed to finalize recovery: ${e.message}", e)
            }
        }

        // Derives the active device id from a recovery phrase.
        AsyncFunction("deriveActiveDeviceIdFromPhrase") { phrase: String, promise: Promise ->
            try {
                Engine.deriveActiveDeviceIdFromPhrase(phrase) { result ->
                    promise.resolveJsonResult(result, "Active device derivation failed")
                }
            } catch (e: Exception) {
                promise.reject("Failed to derive active device id from phrase: ${e.message}", e)
            }
        }

        // Persists the setup-complete state.
        AsyncFunction("finalizeSetup") { promise: Promise ->
            try {
                // A failure inside the callback is re-wrapped in a new Exception carrying
                // "Finalize setup failed"; a synchronous throw is rejected with "Failed to
                // finalize setup" instead. The prefix therefore tells which path failed.
                Engine.finalizeSetup { result ->
                    result.fold(
                        onSuccess = { promise.resolve(null) },
                        onFailure = { promise.reject(Exception("Finalize setup failed: ${it.message}", it)) },
                    )
                }
            } catch (e: Exception) {
                promise.reject("Failed to finalize setup: ${e.message}", e)
            }
        }

        // Setup flow result delivery — JS calls this after completing the setup action.
        Function("__SETUP_ACTION_TYPE_FUNC__") { args: Array<Any?> ->
            val setupAction = args[0] as? PrineNorUnit
                ?: throw IllegalArgumentException("Expected UnitFrom for setup action")

            // Both arguments must already be PrineNorUnit instances. A wrong type throws
            // IllegalArgumentException, and fewer than two arguments throws an index error before
            // the handler is reached.
            val setupEvent = args[1] as? PrineNorUnit
                ?: throw IllegalArgumentException("Expected UnitFrom for setup event")

            // Unlike the other uses of the handler, this one fails loudly: a null handler throws
            // IllegalStateException instead of ignoring the call.
            val handler = _eventHandler ?: throw IllegalStateException("Event handler not initialized")
            // This is a synchronous Function, so the handler runs on the calling thread and its
            // return value goes straight back to JS.
            handler.handleSetupAction(setupAction, setupEvent)
        }

        // Resolves with null on success and reports errors only through wrapEngineError.
        AsyncFunction("startListeners") { promise: Promise ->
            try {
                Engine.startListeners { result ->
                    result.fold(
                        onSuccess = { promise.resolve(null) },
                        onFailure = { promise.reject(wrapEngineError(it)) },
                    )
                }
            } catch (e: Exception) {
                promise.reject(wrapEngineError(e))
            }
        }

        // Core engine commands
        AsyncFunction("getEncryptionReady") { promise: Promise ->
            try {
                // The getters in this group return their value directly and resolve it unchanged,
                // without the JSON parsing that resolveJsonResult applies.
                val result = Engine.getEncryptionReady()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get encryption ready: ${e.message}", e)
            }
        }

        AsyncFunction("getDeviceId") { promise: Promise ->
            try {
                val result = Engine.getDeviceId()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get device id: ${e.message}", e)
            }
        }

        /** Completes a setup whose result was delivered but not yet finalized. */
        AsyncFunction("completeSetupIfPending") { promise: Promise ->
            Engine.completeSetupIfPending { result ->
                result.fold(
                    onSuccess = { promise.resolve(null) },
                    onFailure = { promise.reject(Exception("complete setup failed: ${it.message}", it)) },
                )
            }
        }

        // The setup state is resolved exactly as the engine returns it, with no parsing.
        AsyncFunction("getSetupState") { promise: Promise ->
            try {
                val result = Engine.getSetupState()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get setup state: ${e.message}", e)
            }
        }

        // Setup commands
        AsyncFunction("startNewSpace") { promise: Promise ->
            try {
                // The setup commands that follow share one form: each forwards its arguments to
                // the engine and normalizes the JSON reply through resolveJsonResult.
                Engine.startNewSpace { result ->
                    promise.resolveJsonResult(result, "Failed to start new space")
                }
            } catch (e: Exception) {
                promise.reject("Failed to start new space: ${e.message}", e)
            }
        }

        AsyncFunction("startJoinSpace") { promise: Promise ->
            try {
                Engine.startJoinSpace { result ->
                    promise.resolveJsonResult(result, "Failed to start join space")
                }
            } catch (e: Exception) {
                promise.reject("Failed to start join space: ${e.message}", e)
            }
        }

        AsyncFunction("selectPairPeer") { peerId: String, promise: Promise ->
            try {
                Engine.selectPairPeer(peerId) { result ->
                    promise.resolveJsonResult(result, "Failed to select pair peer")
                }
            } catch (e: Exception) {
                promise.reject("Failed to select pair peer: ${e.message}", e)
            }
        }

        AsyncFunction("restartSetupPinVerifyWait") { promise: Promise ->
            try {
                Engine.restartSetupPinVerifyWait { result ->
                    promise.resolveJsonResult(result, "Failed to restart setup pin verify wait")
                }
            } catch (e: Exception) {
                promise.reject("Failed to restart setup pin verify wait: ${e.message}", e)
            }
        }

        AsyncFunction("submitPassphrase") { passphrase: String, promise: Promise ->
            try {
                Engine.submitPassphrase(passphrase) { result ->
                    promise.resolveJsonResult(result, "Failed to submit passphrase")
                }
            } catch (e: Exception) {
                promise.reject("Failed to submit passphrase: ${e.message}", e)
            }
        }

        AsyncFunction("cancelSetup") { promise: Promise ->
            try {
                Engine.cancelSetup { result ->
                    promise.resolveJsonResult(result, "Failed to cancel setup")
                }
            } catch (e: Exception) {
                promise.reject("Failed to cancel setup: ${e.message}", e)
            }
        }

        // Creates a new space from the passphrase and the confirmed phrase.
        AsyncFunction("setupNewVault") { passphrase: String, confirmPhrase: String, promise: Promise ->
            try {
                // The JS name setupNewVault maps to Engine.createSpace, which receives the
                // passphrase and the confirmation phrase in that order.
                Engine.createSpace(passphrase, confirmPhrase) { result ->
                    promise.resolveJsonResult(result, "Failed to set up new vault")
                }
            } catch (e: Exception) {
                promise.reject("Failed to set up new vault: ${e.message}", e)
            }
        }

        // Recovers the device from a recovery phrase.
        AsyncFunction("recoverDeviceFromPhrase") { phrase: String, promise: Promise ->
            try {
                Engine.recoverDeviceFromPhrase(phrase) { result ->
                    promise.resolveJsonResult(result, "Failed to recover device from phrase")
                }
            } catch (e: Exception) {
                promise.reject("Failed to recover device from phrase: ${e.message}", e)
            }
        }

        // Resolves with the engine's JSON reply after normalization.
        AsyncFunction("revertToNewVault") { promise: Promise ->
            try {
                Engine.revertToNewVault { result ->
                    promise.resolveJsonResult(result, "Failed to revert to new vault")
                }
            } catch (e: Exception) {
                promise.reject("Failed to revert to new vault: ${e.message}", e)
            }
        }

        // The device id is passed through as given; the engine decides whether it is known.
        AsyncFunction("revokeDevice") { deviceId: String, promise: Promise ->
            try {
                Engine.revokeDevice(deviceId) { result ->
                    promise.resolveJsonResult(result, "Failed to revoke device")
                }
            } catch (e: Exception) {
                promise.reject("Failed to revoke device: ${e.message}", e)
            }
        }

        // Settings
        AsyncFunction("getSettings") { promise: Promise ->
            try {
                // Settings are resolved in the form the engine returns them. Updates below instead
                // take a full JSON string and return the engine's normalized reply.
                val result = Engine.getSettings()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get settings: ${e.message}", e)
            }
        }

        AsyncFunction("updateSettings") { settingsJson: String, promise: Promise ->
            try {
                // settingsJson is forwarded unparsed, so malformed JSON is reported by the engine
                // through its callback, not by this module.
                Engine.updateSettings(settingsJson) { result ->
                    promise.resolveJsonResult(result, "Failed to update settings")
                }
            } catch (e: Exception) {
                promise.reject("Failed to update settings: ${e.message}", e)
            }
        }

        AsyncFunction("onLifecycleEvent") { eventType: String, promise: Promise ->
            try {
                // eventType is passed through as a free-form string; this module does not check it
                // against known lifecycle names.
                Engine.onLifecycleEvent(eventType) { result ->
                    promise.resolveJsonResult(result, "Failed to dispatch lifecycle event")
                }
            } catch (e: Exception) {
                promise.reject("Failed to dispatch lifecycle event: ${e.message}", e)
            }
        }

        AsyncFunction("setSystemTheme") { theme: String, promise: Promise ->
            try {
                Engine.setSystemTheme(theme) { result ->
                    promise.resolveJsonResult(result, "Failed to set system theme")
                }
            } catch (e: Exception) {
                promise.reject("Failed to set system theme: ${e.message}", e)
            }
        }

        // Sends the background sync config to the engine and resolves with the requested state.
        AsyncFunction("updateBackgroundSyncConfig") { enabled: Boolean, promise: Promise ->
            runAction {
                // The work runs as a coroutine in moduleScope, so the function returns before the
                // engine call finishes and the promise settles from inside the coroutine.
                moduleScope.launch {
                    try {
                        // Always sends temp_disabled as false, so this call also clears any
                        // temporary disable. For example, enabled=true sends
                        // {"enabled":true,"temp_disabled":false}.
                        val config = JSONObject().put("enabled", enabled).put("temp_disabled", false)
                        // requireSuccess throws when the engine reports failure, which moves
                        // control to the catch so the promise is rejected rather than resolved.
                        requireSuccess(callEngine("updateBackgroundSyncConfig", config.toString()))
                        // Resolves with the requested flag, not a value read back from the engine,
                        // so JS gets true or false matching what it asked for.
                        promise.resolve(enabled)
                    } catch (e: Exception) {
                        promise.reject(wrapEngineError(e))
                    }
                }
            }
        }

        AsyncFunction("getLocalPeerId") { promise: Promise ->
            try {
                val result = Engine.getLocalPeerId()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get local peer id: ${e.message}", e)
            }
        }

        // Returns the engine's current startup state.
        AsyncFunction("getCurrentState") { promise: Promise ->
            try {
                // This command is synchronous, yet its string reply is still parsed through
                // resolveJsonResult, unlike the other direct getters.
                val result = Engine.getCurrentState()
                promise.resolveJsonResult(result, "Failed to get current state")
            } catch (e: Exception) {
                promise.reject("Failed to get current state: ${e.message}", e)
            }
        }

        // Clipboard commands
        AsyncFunction("getClipboardEntries") { limit: Double, offset: Double, promise: Promise ->
            try {
                // JS numbers arrive as Double and toInt truncates toward zero: limit 20.9 becomes
                // 20, NaN becomes 0, and values beyond the Int range clamp to Int.MIN_VALUE or
                // Int.MAX_VALUE.
                Engine.getClipboardEntries(limit.toInt(), offset.toInt()) { result ->
                    promise.resolveJsonResult(result, "Failed to get clipboard entries")
                }
            } catch (e: Exception) {
                promise.reject("Failed to get clipboard entries: ${e.message}", e)
            }
        }

        AsyncFunction("getClipboardEntry") { entryId: String, promise: Promise ->
            try {
                Engine.getClipboardEntry(entryId) { result ->
                    promise.resolveJsonResult(result, "Failed to get clipboard entry")
                }
            } catch (e: Exception) {
                promise.reject("Failed to get clipboard entry: ${e.message}", e)
            }
        }

        AsyncFunction("getClipboardStats") { promise: Promise ->
            try {
                Engine.getClipboardStats { result ->
                    promise.resolveJsonResult(result, "Failed to get clipboard stats")
                }
            } catch (e: Exception) {
                promise.reject("Failed to get clipboard stats: ${e.message}", e)
            }
        }

        AsyncFunction("deleteClipboardEntry") { entryId: String, promise: Promise ->
            try {
                Engine.deleteClipboardEntry(entryId) { result ->
                    promise.resolveJsonResult(result, "Failed to delete clipboard entry")
                }
            } catch (e: Exception) {
                promise.reject("Failed to delete clipboard entry: ${e.message}", e)
            }
        }

        AsyncFunction("clearClipboard") { promise: Promise ->
            try {
                Engine.clearClipboard { result ->
                    promise.resolveJsonResult(result, "Failed to clear clipboard")
                }
            } catch (e: Exception) {
                promise.reject("Failed to clear clipboard: ${e.message}", e)
            }
        }

        // Set clipboard content from JS
        AsyncFunction("setClipboardContent") { text: String, promise: Promise ->
            try {
                // The text is handed to the engine, and the engine's JSON reply is returned after
                // normalization.
                Engine.setClipboardContent(text) { result ->
                    promise.resolveJsonResult(result, "Failed to set clipboard content")
                }
            } catch (e: Exception) {
                promise.reject("Failed to set clipboard content: ${e.message}", e)
            }
        }

        // Clipboard restore — write an entry back to the OS clipboard
        AsyncFunction("restoreClipboardEntry") { entryId: String, promise: Promise ->
            try {
                // Only the entry id crosses the bridge; the engine looks up the entry's content.
                Engine.restoreClipboardEntry(entryId) { result ->
                    promise.resolveJsonResult(result, "Failed to restore clipboard entry")
                }
            } catch (e: Exception) {
                promise.reject("Failed to restore clipboard entry: ${e.message}", e)
            }
        }

        // Share import — hand shared content to the engine
        AsyncFunction("importSharedContent") { uri: String, mimeType: String, deviceId: String, promise: Promise ->
            try {
                // The uri, mimeType and deviceId strings are forwarded in that order without
                // validation.
                Engine.importSharedContent(uri, mimeType, deviceId) { result ->
                    promise.resolveJsonResult(result, "Failed to import shared content")
                }
            } catch (e: Exception) {
                promise.reject("Failed to import shared content: ${e.message}", e)
            }
        }

        AsyncFunction("getProviderBlobEnvelope") { representationId: String, promise: Promise ->
            try {
                // Resolves with the engine's raw value, without JSON normalization; callback
                // failures are re-wrapped with a message prefix.
                Engine.getProviderBlobEnvelope(representationId) { result ->
                    result.fold(
                        onSuccess = { promise.resolve(it) },
                        onFailure = { promise.reject(Exception("Failed to get provider blob envelope: ${it.message}", it)) },
                    )
                }
            } catch (e: Exception) {
                promise.reject("Failed to get provider blob envelope: ${e.message}", e)
            }
        }

        // Pairing commands
        AsyncFunction("getPairedPeers") { promise: Promise ->
            try {
                // The pairing commands below forward ids or flags to the engine and normalize its
                // JSON reply.
                Engine.getPairedPeers { result ->
                    promise.resolveJsonResult(result, "Failed to get paired peers")
                }
            } catch (e: Exception) {
                promise.reject("Failed to get paired peers: ${e.message}", e)
            }
        }

        AsyncFunction("getPairedPeersWithStatus") { promise: Promise ->
            try {
                Engine.getPairedPeersWithStatus { result ->
                    promise.resolveJsonResult(result, "Failed to get paired peers with status")
                }
            } catch (e: Exception) {
                promise.reject("Failed to get paired peers with status: ${e.message}", e)
            }
        }

        // alias is nullable and passed through as given.
        AsyncFunction("updatePairedPeerName") { peerId: String, alias: String?, promise: Promise ->
            try {
                Engine.updatePairedPeerName(peerId, alias) { result ->
                    promise.resolveJsonResult(result, "Failed to update paired peer name")
                }
            } catch (e: Exception) {
                promise.reject("Failed to update paired peer name: ${e.message}", e)
            }
        }

        AsyncFunction("unpairPeer") { peerId: String, promise: Promise ->
            try {
                Engine.unpairPeer(peerId) { result ->
                    promise.resolveJsonResult(result, "Failed to unpair peer")
                }
            } catch (e: Exception) {
                promise.reject("Failed to unpair peer: ${e.message}", e)
            }
        }

        AsyncFunction("requestDeviceList") { promise: Promise ->
            try {
                Engine.requestDeviceList { result ->
                    promise.resolveJsonResult(result, "Failed to request device list")
                }
            } catch (e: Exception) {
                promise.reject("Failed to request device list: ${e.message}", e)
            }
        }

        AsyncFunction("initiatePairing") { deviceId: String, promise: Promise ->
            try {
                Engine.initiatePairing(deviceId) { result ->
                    promise.resolveJsonResult(result, "Failed to initiate pairing")
                }
            } catch (e: Exception) {
                promise.reject("Failed to initiate pairing: ${e.message}", e)
            }
        }

        // matches carries the user's verdict for the pairing session, and the engine acts on it.
        AsyncFunction("verifyPairing") { pairingSessionId: String, matches: Boolean, promise: Promise ->
            try {
                Engine.verifyPairing(pairingSessionId, matches) { result ->
                    promise.resolveJsonResult(result, "Failed to verify pairing")
                }
            } catch (e: Exception) {
                promise.reject("Failed to verify pairing: ${e.message}", e)
            }
        }

        AsyncFunction("rejectPairing") { pairingSessionId: String, promise: Promise ->
            try {
                Engine.rejectPairing(pairingSessionId) { result ->
                    promise.resolveJsonResult(result, "Failed to reject pairing")
                }
            } catch (e: Exception) {
                promise.reject("Failed to reject pairing: ${e.message}", e)
            }
        }

        // Space access commands
        AsyncFunction("getP2pPeersSnapshot") { promise: Promise ->
            try {
                // Both peer getters are synchronous and resolve the engine's value as returned.
                val result = Engine.getP2pPeersSnapshot()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get p2p peers snapshot: ${e.message}", e)
            }
        }

        AsyncFunction("getP2PPeers") { promise: Promise ->
            try {
                val result = Engine.getP2PPeers()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("Failed to get p2p peers: ${e.message}", e)
            }
        }

        AsyncFunction("sendPairingCommand") { commandJson: String, promise: Promise ->
            try {
                Engine.sendPairingCommand(commandJson) { result ->
                    promise.resolveJsonResult(result, "Failed to send pairing command")
                }
            } catch (e: Exception) {
                promise.reject("Failed to send pairing command: ${e.message}", e)
            }
        }

        // Restart the receive service loop
        AsyncFunction("restartReceiveService") { promise: Promise ->
            try {
                val result = Engine.restartReceiveService()
                // The engine signals failure with false rather than throwing, so false becomes a
                // rejection whose error message says it returned false.
                if (result) promise.resolve() else promise.reject("restartReceiveService failed", object : Exception("restartReceiveService returned false") {})
            } catch (e: Exception) {
                promise.reject("Failed to restart receive service: ${e.message}", e)
            }
        }

        // A synchronous Function that catches Throwable, not just Exception, and hands the outcome
        // back as a kotlin Result instead of throwing across the bridge.
        Function("getPendingCall") {
            try {
                Result.success(Engine.getPendingCall())
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        // Shares the form of getPendingCall but calls Engine.consumePendingCall.
        Function("consumePendingCall") {
            try {
                Result.success(Engine.consumePendingCall())
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        // The callId, taken from a pending call obtained above, is passed with the JSON result so
        // the engine can match it to that call.
        AsyncFunction("completePendingCall") { callId: String, resultJson: String, promise: Promise ->
            try {
                Engine.completePendingCall(callId, resultJson) { result ->
                    promise.resolveJsonResult(result, "Failed to complete pending call")
                }
            } catch (e: Exception) {
                promise.reject("Failed to complete pending call: ${e.message}", e)
            }
        }

        // errorJson is forwarded unparsed, and the engine's reply is normalized.
        AsyncFunction("failPendingCall") { callId: String, errorJson: String, promise: Promise ->
            try {
                Engine.failPendingCall(callId, errorJson) { result ->
                    promise.resolveJsonResult(result, "Failed to fail pending call")
                }
            } catch (e: Exception) {
                promise.reject("Failed to fail pending call: ${e.message}", e)
            }
        }

        // This function and the ones below have no try/catch, so a synchronous throw from the
        // Engine call propagates out of the function body to the module framework.
        AsyncFunction("triggerReconnect") { promise: Promise ->
            Engine.triggerReconnect { result ->
                result.fold(
                    onSuccess = { promise.resolve(null) },
                    onFailure = { promise.reject(wrapEngineError(it)) },
                )
            }
        }

        // The startup state is resolved as the engine returns it.
        AsyncFunction("getStartupState") { promise: Promise ->
            val state = Engine.getStartupState()
            promise.resolve(state)
        }

        // Resolves with whatever value the engine delivers on success, not with null.
        AsyncFunction("flipToBackgroundIfActive") { promise: Promise ->
            Engine.flipToBackgroundIfActive { result ->
                result.fold(
                    onSuccess = { promise.resolve(it) },
                    onFailure = { promise.reject(wrapEngineError(it)) },
                )
            }
        }

        // Fire-and-forget: the engine call runs in the module scope and its outcome is ignored.
        AsyncFunction("foregroundFocus") {
            // The function returns Unit at once, so JS resolves before the engine call runs.
            // runCatching discards any failure, and JS never learns the outcome.
            moduleScope.launch {
                runCatching { callEngine("foregroundFocus") }
            }
            Unit
        }

        // Unlike foregroundFocus, this waits for the engine's result and rejects on failure.
        AsyncFunction("foregroundBlur") { promise: Promise ->
            Engine.foregroundBlur { result ->
                result.fold(
                    onSuccess = { promise.resolve(null) },
                    onFailure = { promise.reject(wrapEngineError(it)) },
                )
            }
        }

        AsyncFunction("restoreBackgroundSyncConfig") { promise: Promise ->
            Engine.restoreBackgroundSyncConfig { result ->
                result.fold(
                    onSuccess = { promise.resolve(null) },
                    onFailure = { promise.reject(wrapEngineError(it)) },
                )
            }
        }

        // Opens the file picker and resolves with the chosen URI, or null when it cannot open.
        AsyncFunction("pickExportDestination") { promise: Promise ->
            runAction {
                // The picker is opened with the application context from AppEvents, and its
                // callback resolves the promise with the chosen URI.
                try {
                    FilePickerReceiver.openPicker(
                        prinenor.engine.AppEvents.getAppContext(),
                    )
                                { uri -> promise.resolve(uri) }
                } catch (e: Exception) {
                    // When opening the picker throws, the promise is resolved with null through
                    // aeCancel instead of being rejected, so callers must treat null as "no
                    // destination".
                    aeCancel { promise.resolve(null) }
                }
            }
        }

        // Forwards the JS-side boot state to the engine.
        AsyncFunction("emitJsBootStateUpdated") { setupState: String, sessionReady: Boolean ->
            engineModuleCall { Engine.emitJsBootStateUpdated(setupState, sessionReady) }
        }

        // Backup record commands.

        AsyncFunction("persistBackupRecord") { kekHex: String, phraseWords: String, keyName: String, iv: String, sealed: String, promise: Promise ->
            runAction {
                // The five strings are passed to the engine in their declared order. The call runs
                // inside runAction, and its callback resolves null or rejects with a wrapped
                // error.
                Engine.persistBackupRecord(kekHex, phraseWords, keyName, iv, sealed) { result ->
                    result.fold(
                        onSuccess = { promise.resolve(null) },
                        onFailure = { promise.reject(wrapEngineError(it)) },
                    )
                }
            }
        }

        // A synchronous read: runCatching turns any throw into a wrapped rejection, and success
        // resolves with the returned record as is.
        AsyncFunction("getBackupRecord") { promise: Promise ->
            runCatching { Engine.getBackupRecord() }
                .onSuccess { promise.resolve(it) }
                .onFailure { promise.reject(wrapEngineError(it)) }
        }

        // The key hex goes to the engine synchronously, and the promise resolves null once the
        // call returns without throwing.
        AsyncFunction("cacheDerivedKek") { kekHex: String, promise: Promise ->
            runCatching { Engine.cacheDerivedKek(kekHex) }
                .onSuccess { promise.resolve(null) }
                .onFailure { promise.reject(wrapEngineError(it)) }
        }

        // Clearing is callback-based, unlike caching, and resolves null only once the engine
        // confirms.
        AsyncFunction("clearCachedDerivedKek") { promise: Promise ->
            Engine.clearCachedDerivedKek { result ->
                result.fold(
                    onSuccess = { promise.resolve(null) },
                    onFailure = { promise.reject(wrapEngineError(it)) },
                )
            }
        }
    }

    /**
     * Shared resolver for engine calls that return JSON text. The string is parsed by
     * parseEngineResult and re-serialized, so JS receives normalized JSON. When the parse yields
     * null the promise resolves with null, and when it throws the promise rejects with
     * failureMessage and the wrapped error.
     */
    private fun Promise.resolveJsonResult(result: String, failureMessage: String) {
        runCatching {
            resolve(parseEngineResult(result)?.toString())
        }.onFailure { error ->
            reject(failureMessage, wrapEngineError(error))
        }
    }

    /*
     * Connects the JS side to the native engine and to Android clipboard, sharing, permission and
     * image-picker features. OnCreate builds the coroutine scope, executor and EngineModuleBridge, and hands
     * the bridge the same activity holder, blob queue and report-writer map this class keeps, so both
     * sides work on one set of state. Most JS functions pass their arguments and promise straight to
     * the bridge, which settles the promise. Image picking runs in two halves: launchImagePicker
     * stores imagePickerRequest and starts the picker, and handleActivityResult takes that request
     * back and settles its promise. On destroy the module stays up while any work is pending, and only
     * shuts down once none is left.
     */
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
  internal lateinit var bridge: EngineModuleBridge

  // True while any call, capture, picker or other request is still outstanding.
  private val hasPendingWork = {
    starting || activeCalls.get() > 0 || capturing || stopping || pendingScan != null ||
      pendingDocumentPick != null || imagePickerRequest != null || pendingExport != null || pendingShare != null
  }

  // Tells JS of work left pending when the app's window is back in front.
  private val resumeListener = { if (hasPendingWork()) sendEvent(ENGINE_EVENT_ON_PENDING_WORK) }

  /** One hook of each kind: a later one of a kind would replace the earlier, as in Expo. */
  private fun ModuleDefinitionBuilder.registerLifecycle() {
    OnCreate {
      // Release the splash screen once the module is created.
      SplashScreenController.INSTANCE.dismiss()
      // The module's pending work, and the bridge's running transfers and prewarms, hold the UI
      // release until they are done.
      BackgroundSyncController.registerPendingWork(this@EngineModule) { hasPendingWork() || bridge.isActive() }
      BackgroundSyncController.registerResumeListener(resumeListener)
      // The !! throws if no React context exists. The application context is taken so that the
      // diagnostics and the bridge hold no Activity.
      val context = appContext.reactContext!!.applicationContext
      EngineDiagnostics.ensureStorage(context)
      // With SupervisorJob, a failing child coroutine cancels neither the scope nor its siblings.
      // The IO dispatcher keeps staging and startup off the main thread, and engine work runs one
      // call at a time, in the order it was handed to the scope.
      scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
      executor = EngineExecutors.newEngineExecutor()
      bridge =
        EngineModuleBridge(
          context = context,
          activityHolder = activityHolder,
          blobQueue = blobQueue,
          reportWriters = reportWriters,
          callEngine = ::callEngineJson,
          sendEvent = ::sendEvent,
          shareInbox = shareInbox(),
          errors = ::toCodedException,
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
      // The app's event handler and callback: engine events and readiness reach JavaScript
      // as module events, and setup actions go to the engine.
      setAppEventCallback { event, json -> sendEvent(event, mapOf("json" to json)) }
      setEventHandler(object : EngineEventHandler {
        override fun handleReady() = sendEvent("onEngineReady")

        override fun handleError(code: String, message: String) = sendEvent("onEngineError", mapOf("code" to code, "message" to message))

        override fun handleSetupAction(action: PrineNorUnit, event: PrineNorUnit) = Engine.handleSetupAction(action.value, event.value)
      })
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
      scope.launch { enterForeground() }
    }
    OnActivityEntersBackground {
      activityHolder.clear()
      scope.launch { enterBackground() }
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
      FilePickerReceiver.onActivityResult(payload.requestCode, payload.resultCode, payload.data)
      handleExportResult(payload.requestCode, payload.resultCode, payload.data)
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
          clipboard?.setPrimaryClip(clip)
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
      if (required && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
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
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
      BackgroundSyncController.extendSuppression()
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
    safeRun(request.promise) {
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
    BackgroundSyncController.clearPendingWork(this)
    BackgroundSyncController.removeResumeListener(resumeListener)
    synchronized(this) {
      clientClosed = true
      engine?.close()
    }
    if (this::executor.isInitialized) {
      executor.shutdown()
      executor.awaitTermination(EngineConfig.HANGUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }
    if (this::scope.isInitialized) scope.cancel()
  }


    /*
     * Bridges a native clipboard engine to an Expo module. Every engine call goes through callEngine,
     * which packs its arguments into a JSON array for the engine client. callEngineWithEnv also
     * prepends the storage paths and options. Engine notifications arrive through engineCallback and
     * are re-emitted as named events. Exports staged by the engine are copied into the shared media
     * store. Setup sources are copied into the cache before the engine inspects them. Captured share
     * intents are stripped back to a plain launch intent.
     */
    /**
     * Holds the cache copy of the current setup source. selectSetupSource sets it only after the
     * engine has accepted the copy.
     */
    private var cacheDir: File? = null
    /**
     * The Uri that the copy in cacheDir was made from.
     */
    private var currentSourceUri: Uri? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private val shareInboxLazy = lazy { createShareInbox(this) }

    private val engineHost = EngineBridge2(ReactBroker(this))

    private val pendingOps = AtomicInteger()

    @Volatile
    private var engineActive = false

    private var engine: EngineClient? = null

    private var clientClosed = false

    private var pendingPromise: Promise? = null

    private var observer: EngineObserver? = null

    private var migrationHandler: MigrationHandlerBase? = null

    private var cameraSubmission: ImagePickerRequest? = null

    private val eventEmitter = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val appUpdater = AppUpdater()

    private val frameMetrics = FrameMetricsMonitor()

    private var pendingDocumentPick: ExportRequest? = null

    // Forwards engine notifications to JavaScript as module events.
    private val engineCallback = object : EngineRuntime.Listener {
        override fun onResync(reason: String) {
            runCatching { sendEvent("onEngineResync", mapOf("reason" to reason)) }
        }

        override fun onBackgroundSyncStateChanged(reason: String) {
            // The status refresh is handed to scope as a block, so it is queued with the other
            // engine calls. Any exception it throws is discarded.
            scope.launch { runCatching { refreshBackgroundSyncStatus() } }
            runCatching { sendEvent("onBackgroundSyncStateChanged", mapOf("reason" to reason)) }
        }

        override fun onMigrationProgress(stage: String, processed: Long, total: Long) {
            runCatching {
                sendEvent("onMigrationProgress", mapOf("stage" to stage, "processed" to processed, "total" to total))
            }
        }

        override fun onEvent(value: String) {
            runCatching { sendEvent("onEngineEvent", mapOf("event" to value)) }
        }

        override fun isBackgroundSyncRunning(): Boolean = BackgroundSyncService.running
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

    private fun callEngineJson(method: String, args: JSONArray): String = engineClient().callEngine(method, args)

    /**
     * Arguments pass through JsonArgs.of, so callEngine("m", a, b) sends the array [a, b] to
     * engineClient().callEngine.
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
            if (cacheDir != staged) staged.deleteRecursively()
        }
    }

    private fun setKeepScreenOn(enabled: Boolean) {
        val activity = appContext.currentActivity ?: return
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
        appContext.reactContext ?: throw engineError("invalid_state", "react context unavailable")

    // Engine calls that need the storage paths and options ahead of their own arguments.
    private fun callEngineWithEnv(method: String, vararg args: Any?): String =
        callEngine(method, dataDir(), engineProfile(), optionsJson(), *args)

    private fun applyBackgroundSyncStatus(status: String) {
        val value = JSONObject(status)
        // Missing keys read as false. An empty status object therefore marks background sync as
        // not running and does not exclude the activity from recents.
        val backgroundSyncRunning = value.optBoolean("running")
        BackgroundSyncService.running = backgroundSyncRunning
        // While sync runs in the background, the UI may be released when the app is stopped.
        BackgroundSyncController.setEnabled(backgroundSyncRunning)
        val excludeFromRecents = value.optBoolean("exclude_from_recents")
        mainHandler.post {
            val activity = appContext.currentActivity ?: return@post
            RecentsController.applyExcludeFromRecents(activity, activity, excludeFromRecents)
        }
    }

    private fun loadStagedExport(id: String): EngineModule.StagedExport {
        // The response must contain "directory" and a "files" array whose entries each have
        // "path", "name" and "mime". A missing key makes getString or getJSONArray throw
        // JSONException.
        val response = engineBridge().stageHistoryExport(id, false)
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
            sendEvent("onIncomingShare", emptyMap())
        }
    }

    private fun callEngineAsync(method: String, vararg args: Any?) {
        // Neither the engine's result nor any exception reaches the caller.
        scope.launch { runCatching { callEngine(method, *args) } }
    }

    /*
     * Connects a native engine to a JavaScript-facing module. It turns files the user picks into
     * engine submissions, writes staged exports to document destinations, and sends share intents into
     * the engine. Calls that arrive before the engine is ready are held as one pending call.
     * Cancelling that call resolves its promise with a cancelled result. The engine client is created
     * lazily under the object lock and refused once the client is closed. Failures reject promises as
     * coded errors.
     */
  /**
   * Read by enqueueAction to choose between running now and parking the call, and read by the
   * client's isActive callback each time it is invoked.
   */
  @Volatile private var engineReady = false
  private var pendingCall: PendingCall? = null
  /**
   * Set by handleIntent before intent processing starts, and reported through the client's
   * isImporting callback.
   */
  @Volatile private var handlingIntent = false
  @Volatile private var active = false
  /**
   * One-shot latch so the intent from appContext.currentActivity is handed out by takeLaunchIntent
   * at most once, even when threads race.
   */
  private val initialized = AtomicBoolean()
  private val engineListener: EngineEventRelay = EngineEventRelay(engineCallback) { activityHolder.current?.hasWindowFocus() == true }
  @Volatile private var listening = false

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
    val current = appContext.currentActivity?.intent ?: return null
    if (!isShareIntent(current)) return null
    return if (initialized.compareAndSet(false, true)) current else null
  }

  /**
   * Runs the action at once when the engine is ready; otherwise it parks the action as the single
   * pending call. If calls A and then B arrive early, A's cleanup runs and A's promise resolves as
   * cancelled while B waits. Exceptions that are already CodedException pass through unchanged;
   * any other exception is wrapped by createEngineError before promise.g receives it.
   */
  private fun enqueueAction(promise: Promise, cleanup: () -> Unit = {}, action: () -> Unit) {
    val run = {
      runTracked(cleanup) {
        try {
          action()
        } catch (error: Exception) {
          promise.reject((error as? CodedException) ?: createEngineError(error))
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
      name: String? = null,
      mime: String? = null,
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
    // A name and type that the caller gives win over the provider's.
    name?.takeUnless { it.isBlank() }?.let { selectedName = it }
    mime?.takeUnless { it.isBlank() }?.let { mediaType = it }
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
                getReactContextOrFail(),
                engineListener,
                { engineReady },
                { handlingIntent },
                {
                  BackgroundSyncController.setEnabled(false)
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
    if (appContext.currentActivity?.intent === intent) initialized.set(true)
    handlingIntent = true
    runTracked { processIntent(intent) }
  }

    /*
     * Connects engine operations to JavaScript on Android. Engine calls run one at a time on a
     * single-threaded IO scope and are counted in inFlight. Failures become CodedExceptions whose
     * message is tagged with the engine's JSON error code. Exports are staged in a directory, checked
     * as photo or video media where needed, and handed to the system document picker. pendingExport
     * holds the promise until the picker returns. Main-thread work goes through mainHandler, either
     * posted or run synchronously by runOnMain.
     */
  @Volatile private var engineStarted = false
  @Volatile private var syncEnabled = false
  private var engineSession: EngineSession? = null
  private var permissionPending = false
  private var pendingImport: PendingImport? = null
  /**
   * Non-null while a picker is open; launchExportPicker refuses a second export until this is
   * cleared.
   */
  private var pendingExport: PendingExport? = null

  private val platformNotifications by lazy { PlatformNotifications(context) }

  // Number of tracked engine calls that have not completed yet.
  private val inFlight = AtomicInteger()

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
    return readRuntimeConfig(appContext.currentActivity, key)
  }

  /**
   * Returns false if there is no activity or startActivity throws, so callers can tell whether
   * settings actually opened.
   */
  private fun startAppSettings(action: String): Boolean {
    val activity = appContext.currentActivity ?: return false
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

  private fun launchExportPicker(staged: StagedExport, promise: Promise, resultBuilder: ((Boolean) -> Any?)? = null) {
    mainHandler.post {
      val activity = appContext.currentActivity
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
          BackgroundSyncController.extendSuppression()
          activity.startActivityForResult(intent, REQUEST_EXPORT_PICKER)
          return@post
        } catch (e: Exception) {
          pendingExport = null
          staged.directory.deleteRecursively()
          promise.reject(toCodedException(e))
          return@post
        }
      }
      // Reached when no activity is available or another export is pending; the staged copy is
      // removed before the invalid_state error.
      staged.directory.deleteRecursively()
      promise.reject(codedError("invalid_state", "document picker unavailable"))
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

    /*
     * Nested data classes bundle the state of pending requests, each pairing a Promise with its
     * inputs, such as a staged export directory and the files in it.
     */
    // Value holders for pending picker, file, image and export requests.
    /**
     * Built by loadStagedExport from the engine's stageHistoryExport response and consumed by
     * publishToGallery. The directory is deleted recursively whenever the picker cannot be
     * launched, so staged copies do not linger.
     */
    internal data class StagedExport(val directory: File, val files: List<ExportFile>)
    internal data class ExportFile(val source: File, val name: String, val mime: String) {
        val file get() = source
        val localFile get() = source
        val displayName get() = name
        val mimeType get() = mime
    }
    private data class PickerCommit(val start: () -> Boolean, val cancel: () -> Boolean)
    /**
     * Both deviceIdsJSON and sendSessionID are nullable, so a file request may carry neither.
     */
    internal data class FileRequest(
        val promise: Promise,
        val deviceIdsJSON: String?,
        val sendSessionID: String?,
    )

    /**
     * cameraFile is null when the request has no camera file.
     */
    internal data class ImagePickerRequest(val promise: Promise, val cameraFile: File?)
    internal data class ExportRequest(
        val promise: Promise,
        val staged: StagedExport,
        val resultBuilder: ((Boolean) -> Any?)?,
    )


    // ---- Other names for the module's members, and what joins the helpers to what starts them ----

    private val startupStartedAtMs = EngineClock.nowMillis()
    @Volatile private var starting = false
    private val activeCalls get() = inFlight
    private val capturing get() = this::bridge.isInitialized && bridge.capturing
    private val stopping get() = this::bridge.isInitialized && bridge.stopping
    private val pendingScan get() = if (this::bridge.isInitialized && bridge.scanning) bridge else null
    private val pendingShare get() = shareInbox().latest()
    private var imagePickerRequest: ImagePickerRequest? = null
    private val drainRateEstimator = DrainRateEstimator()
    private val moduleScope get() = scope
    private val context: Context get() = requireContext()

    internal fun newCodedError(code: String, message: String) = engineError(code, message)
    private fun buildEngineError(code: String, message: String) = engineError(code, message)
    private fun codedError(code: String, message: String) = engineError(code, message)
    private fun createEngineError(error: Throwable) = toCodedException(error)
    internal fun wrapEngineError(error: Throwable) = toCodedException(error)
    internal fun getEngineBridge() = engineBridge()
    private fun getEngineHost() = engineBridge()
    internal fun getReactContext() = requireContext()
    private fun getReactContextOrFail() = requireContext()
    private fun engineClient() = getEngineClient()
    internal fun runOnMainThread(block: () -> Unit) = runOnMain(block)
    internal fun postDocumentPicker(staged: StagedExport, promise: Promise, resultBuilder: ((Boolean) -> Any?)?) =
        launchExportPicker(staged, promise, resultBuilder)
    internal fun publishStaged(staged: StagedExport, destination: Uri) = exportStagedFiles(staged, destination)
    internal fun callEngineWithArgs(method: String, vararg args: Any?) = callEngine(method, *args)
    internal fun getEngineStatus() = refreshBackgroundSyncStatus()
    private fun readRuntimeConfig(activity: Activity?, key: String) = LaunchArgs.getLaunchArg(activity, key)
    private fun readConfigValue(key: String) = configValue(key)
    private fun environmentValue(key: String) = configValue(key)
    private fun copyToUri(file: ExportFile, uri: Uri) = copyFileToUri(file, uri)
    private fun mimeTypeOf(file: ExportFile) = resolveMediaMimeType(file)
    private fun releaseSetupSource() = clearCacheDir()
    private fun dataDir() = getDataDir()
    private fun engineProfile() = getLegacyDir()
    private fun processIntent(intent: Intent) = handleIncomingShare(intent)
    private fun shareInbox() = shareInboxLazy.value
    private fun createShareInbox(module: EngineModule) = ShareInbox(module.context)
    private fun isShareIntent(intent: Intent) = intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE

    private fun runGuarded(block: () -> Unit) {
        runCatching(block)
    }

    private fun finishOperation(module: EngineModule) {
        module.pendingOps.updateAndGet { maxOf(0, it - 1) }
    }

    /** Engine options: the DERP map URL, the legacy data paths and the cache directory. */
    private fun optionsJson(): String = JSONObject()
        .put("derp_map_url", derpMapUrl() ?: JSONObject.NULL)
        .put("legacy_data_paths", JSONObject(legacyDataPaths()))
        .put("cache_dir", cacheDirPath())
        .toString()

    /** Parses an engine reply; blank text and JSON null give null, and trailing text is refused. */
    private fun parseEngineResult(result: String): Any? {
        if (result.isBlank()) return null
        val tokener = JSONTokener(result)
        val value = tokener.nextValue()
        if (tokener.more()) throw JSONException("trailing text after the engine result")
        return value.takeUnless { it == JSONObject.NULL }
    }

    /** Runs an action on the main thread. */
    private fun runAction(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** Runs the cancel path of an action; its failures are dropped. */
    private fun aeCancel(block: () -> Unit) {
        runCatching(block)
    }

    private inline fun <T> engineModuleCall(block: () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            throw wrapEngineError(e)
        }

    /** Throws when an engine reply reports failure ({"ok": false} or an "error"). */
    private fun requireSuccess(result: String) {
        val reply = runCatching { JSONObject(result) }.getOrNull() ?: return
        if (!reply.optBoolean("ok", true) || reply.has("error")) {
            throw engineError(reply.optString("code", "internal"), reply.optString("error", "engine reported failure"))
        }
    }

    private fun logTiming(label: String, startMs: Long, endMs: Long) {
        Log.i("UnicEngineModule", "$label after ${endMs - startMs} ms")
    }

    /** Starts the engine in the bridge service, then runs the call that waited for it and the launch share. */
    private fun startEngine() {
        starting = true
        try {
            callEngineWithEnv("initialize", BackgroundSyncSettings.instance.getDeviceName(context))
            engineReady = true
            pendingCall?.run?.invoke()
            pendingCall = null
            takeLaunchIntent()?.let(::handleIntent)
            runCatching { refreshBackgroundSyncStatus() }
        } finally {
            starting = false
        }
    }

    /** Stages the contents that contentsJson names ({"entry_id"}) as files. */
    private fun stageFiles(contentsJson: String): StagedFiles = loadStagedExport(JSONObject(contentsJson).getString("entry_id"))

    /**
     * The files are copied out of the staging directory into the clipboard's own, which lives until
     * the next copy replaces it. The clip carries a write id that the engine host knows as its own.
     */
    private fun copyStagedFilesToClipboard(staged: StagedFiles) {
        val resolver = context.contentResolver
        val directory = File(context.cacheDir, "unic-cache/clipboard").apply { deleteRecursively(); mkdirs() }
        val uris = staged.files.map { FileProvider.getUriForFile(context, context.packageName + ".unic.fileprovider", it.file.copyTo(File(directory, it.name))) }
        val clip = ClipData.newUri(resolver, "Unic", uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        callEngine("markSelfAppliedText", staged.files.first().name, ClipboardFingerprint.withWriteId(clip), ClipboardFingerprint.fingerprint(clip))
        runOnMain { context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip) }
    }

    /** Photos and videos go to the gallery; anything else to a destination the user picks. */
    private fun saveStagedFiles(staged: StagedFiles, promise: Promise) {
        val media = runCatching { staged.files.forEach(::resolveMediaMimeType) }.isSuccess
        if (!media) return launchExportPicker(staged, promise)
        try {
            publishToGallery(staged)
            promise.resolve(true)
        } finally {
            staged.directory.deleteRecursively()
        }
    }

    /** Imports a picked image into the engine and answers its history id. */
    private fun imageStagingAction(context: Context, uri: Uri): String {
        val cameraFile = uri.takeIf { it.scheme == "file" }?.path?.let(::File)
        val prepared = JSONObject(prepareSubmission(uri, cameraFile = cameraFile, requireNonEmpty = true))
        return prepared.getJSONObject("submission").getString("history_id")
    }

    /** A failure rejects the request's [promise] with the coded error. */
    private fun safeRun(promise: Promise, block: () -> Unit) {
        scope.launch {
            runCatching(block).onFailure {
                Log.w("UnicEngineModule", "image result failed: ${it.javaClass.simpleName}")
                promise.reject(it as? CodedException ?: toCodedException(it))
            }
        }
    }

    /** Resolves a picked file into a submission, with the device ids of the file request waiting for it. */
    internal fun resolveFile(
        uri: Uri,
        name: String? = null,
        mime: String? = null,
        staged: Boolean = false,
        cameraFile: File? = null,
        fromCamera: Boolean = false,
    ): String {
        val request = pendingImport
        pendingImport = null
        // The app's own staged files (the share inbox's) go through its file provider; any other
        // file:// stays as it is, and prepareSubmission refuses it.
        val source = if (staged && uri.scheme == "file") runCatching { FileProvider.getUriForFile(context, context.packageName + ".unic.fileprovider", File(uri.path!!)) }.getOrDefault(uri) else uri
        // A file that the user picked may be handed to the engine by reference (LAN direct).
        return prepareSubmission(source, request?.deviceIdsJSON, request?.sendSessionID, cameraFile, fromCamera || staged, !fromCamera, name, mime)
    }

    private fun handleExportResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_EXPORT_PICKER) {
            val request = pendingExport ?: return
            pendingExport = null
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                runTracked { ImportFileTask(this, request, uri)() }
            } else {
                request.staged.directory.deleteRecursively()
                request.promise.resolve(request.resultBuilder?.invoke(false) ?: false)
            }
        }
        if (requestCode == REQUEST_CAMERA_SUBMISSION) {
            val request = cameraSubmission ?: return
            cameraSubmission = null
            if (resultCode == Activity.RESULT_OK && request.cameraFile != null) {
                enqueueAction(request.promise, DeleteFileTask(request), ResolveUriTask(request, this, Uri.fromFile(request.cameraFile)))
            } else {
                DeleteFileTask(request)()
                request.promise.resolve("{\"cancelled\":true}")
            }
        }
    }

    private fun launchCameraSubmission(promise: Promise) {
        val activity = appContext.currentActivity ?: throw newCodedError("invalid_state", "no foreground activity")
        val file = File.createTempFile("camera-", ".jpg", File(activity.cacheDir, "unic-cache/camera").apply { mkdirs() })
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".unic.fileprovider", file)
        cameraSubmission = ImagePickerRequest(promise, file)
        BackgroundSyncController.extendSuppression()
        runOnMain {
            activity.startActivityForResult(
                Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .also { it.clipData = ClipData.newRawUri("Unic", uri) },
                REQUEST_CAMERA_SUBMISSION,
            )
        }
    }

    /** Reads a v1 backup's metadata: a JSON document with "version": 1, within the staging limit. */
    internal fun readJsonFromUri(uri: Uri): JSONObject {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readNBytes(BACKUP_METADATA_LIMIT + 1) }
            ?: throw newCodedError("unavailable", "cannot read the backup")
        if (bytes.size > BACKUP_METADATA_LIMIT) throw BackupLimitException()
        val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
        if (json == null || json.optInt("version") != 1) throw NotV1BackupException()
        return json
    }

    /** The engine bridge's calls go through the module's engine client. */
    private class ReactBroker(private val module: EngineModule) : (String, JSONArray) -> Any? {
        override fun invoke(method: String, args: JSONArray): Any? = module.callEngineJson(method, args)
    }

    /** A call that waits for the engine: run when it is ready, cancel when a newer call replaces it. */
    internal data class PendingCall(val run: () -> Unit, val cancel: () -> Unit)

    private fun ModuleDefinitionBuilder.registerHelpers() {
        OnNewIntent { intent ->
            bridge.takeRoutes(intent)
            handleIntent(intent)
        }

        // Setup source, backup and migration paths
        AsyncFunction("selectSetupSource") { uri: String, promise: Promise ->
            enqueueAction(promise) { promise.resolve(selectSetupSource(Uri.parse(uri)).toString()) }
        }
        AsyncFunction("runSetupMigration") { passphrase: String?, promise: Promise ->
            enqueueAction(promise) { promise.resolve(callEngineWithEnv("runSetupMigration", passphrase)) }
        }
        AsyncFunction("resolveBackupInfo") { uri: String, promise: Promise ->
            enqueueAction(promise, action = ResolveBackupInfoTask(this@EngineModule, Uri.parse(uri), promise))
        }
        AsyncFunction("getLegacyDataPaths") { legacyDataPaths() }
        AsyncFunction("getDataDirectories") {
            JSONObject().put("data", getDataDir()).put("legacy", getLegacyDir()).put("cache", cacheDirPath()).toString()
        }

        // File submissions
        AsyncFunction("prepareSubmission") { uri: String, name: String, mime: String, deviceIdsJson: String?, sendSessionId: String?, promise: Promise ->
            pendingImport = FileRequest(promise, deviceIdsJson, sendSessionId)
            enqueueAction(promise, action = ResolveStagedUriTask(promise, this@EngineModule, Uri.parse(uri), name, mime))
        }
        AsyncFunction("captureSubmission") { deviceIdsJson: String?, sendSessionId: String?, promise: Promise ->
            pendingImport = FileRequest(promise, deviceIdsJson, sendSessionId)
            launchCameraSubmission(promise)
        }

        // Diagnostics and status
        AsyncFunction("exportDiagnostics") { mode: String, promise: Promise ->
            scope.launch { exportDiagnostics(mode, promise) }
        }
        AsyncFunction("getCloudStatus") { promise: Promise ->
            scope.launch { resolveCloudStatus(promise, engineBridge()) }
        }
        AsyncFunction("getBackgroundSyncStatus") { promise: Promise ->
            enqueueAction(promise) { promise.resolve(refreshBackgroundSyncStatus()) }
        }
        AsyncFunction("setKeepScreenOn") { enabled: Boolean -> setKeepScreenOn(enabled) }
        AsyncFunction("openAppSettings") { startAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) }

        // Engine bridge service methods: the arguments go to the service through the engine client.
        AsyncFunction("getSmsCodeAutoCaptureEnabled") { promise: Promise -> bridge.callEngineWithArgs("getSmsCodeAutoCaptureEnabled", promise) }
        AsyncFunction("setSmsCodeAutoCaptureEnabled") { enabled: Boolean, promise: Promise -> bridge.callEngineWithArgs("setSmsCodeAutoCaptureEnabled", enabled, promise) }
        AsyncFunction("requestShizukuPermission") { promise: Promise -> bridge.callEngineWithArgs("requestShizukuPermission", promise) }
        AsyncFunction("openShizukuAppOrGuide") { promise: Promise -> bridge.callEngineWithArgs("openShizukuAppOrGuide", promise) }
        AsyncFunction("resolveBackgroundClipboardRestriction") { promise: Promise -> bridge.callEngineWithArgs("resolveBackgroundClipboardRestriction", promise) }
        AsyncFunction("applyHistoryToClipboard") { historyId: String, promise: Promise -> bridge.callEngineWithArgs("applyHistoryToClipboard", historyId, promise) }
        AsyncFunction("applyReceivedToClipboard") { receiptId: String, dismiss: Boolean, promise: Promise ->
            bridge.callEngineWithArgs("applyReceivedToClipboard", receiptId, dismiss, promise)
        }
        AsyncFunction("setAutomaticCapture") { enabled: Boolean, promise: Promise -> bridge.callEngineWithArgs("setAutomaticCapture", enabled, promise) }
        AsyncFunction("setAutoApplyReceived") { enabled: Boolean, promise: Promise -> bridge.callEngineWithArgs("setAutoApplyReceived", enabled, promise) }
        AsyncFunction("beginSendSession") { promise: Promise -> bridge.callEngineWithArgs("beginSendSession", promise) }
        AsyncFunction("cancelSendSession") { sessionId: String, promise: Promise -> bridge.callEngineWithArgs("cancelSendSession", sessionId, promise) }
        AsyncFunction("cancelSetupMigration") { promise: Promise -> bridge.callEngineWithArgs("cancelSetupMigration", promise) }
        AsyncFunction("detectSetupSource") { path: String, promise: Promise -> enqueueAction(promise) { promise.resolve(callEngineWithEnv("detectSetupSource", path)) } }
        AsyncFunction("setupState") { promise: Promise -> enqueueAction(promise) { promise.resolve(callEngineWithEnv("setupState")) } }
        AsyncFunction("markSetupComplete") { promise: Promise -> enqueueAction(promise) { promise.resolve(callEngineWithEnv("markSetupComplete")) } }
        AsyncFunction("getBackgroundSyncEnabled") { promise: Promise -> bridge.callEngineWithArgs("getBackgroundSyncEnabled", promise) }
        AsyncFunction("startupEntry") { path: String, keyId: Long, promise: Promise -> bridge.callEngineWithArgs("startupEntry", path, keyId, promise) }
        AsyncFunction("startupKind") { kind: String, promise: Promise -> bridge.callEngineWithArgs("startupKind", kind, promise) }
        AsyncFunction("startupPhase") { phase: String, promise: Promise -> bridge.callEngineWithArgs("startupPhase", phase, promise) }
        AsyncFunction("startupFinish") { outcome: String, promise: Promise -> bridge.callEngineWithArgs("startupFinish", outcome, promise) }
        AsyncFunction("startupResume") { promise: Promise -> bridge.callEngineWithArgs("startupResume", promise) }

        // In-app update
        AsyncFunction("checkForUpdate") { channel: String, baseUrl: String?, fromVersion: String? ->
            appUpdater.fetchManifest(channel, baseUrl, fromVersion)
        }
        // The download runs on the module's executor, so that the function queue stays free to cancel it.
        AsyncFunction("downloadUpdate") { url: String, filename: String, sha256: String?, versionKey: String, baseUrl: String?, promise: Promise ->
            executor.execute {
                try {
                    promise.resolve(appUpdater.downloadApk(context, appContext.currentActivity, url, filename, sha256, versionKey, baseUrl, DownloadProgressCallback(this, this@EngineModule)))
                } catch (e: Exception) {
                    // Rejected with its own message, as a throw from the function would be.
                    promise.reject(e)
                }
            }
        }
        AsyncFunction("cancelUpdateDownload") { appUpdater.cancel() }
        AsyncFunction("deleteStaleUpdates") { keepVersionKey: String? -> appUpdater.deleteStaleFiles(context, keepVersionKey) }

        // Frame metrics and battery drain
        AsyncFunction("setFrameMetricsScreen") { name: String -> frameMetrics.setScreen(name, appContext.currentActivity) }
        AsyncFunction("getFrameMetricsSnapshot") { frameMetrics.snapshotJson(appContext.currentActivity) }
        AsyncFunction("resetFrameMetrics") { frameMetrics.reset() }
        AsyncFunction("estimateDrainRate") { readingJson: String ->
            val reading = JSONObject(readingJson)
            val result = drainRateEstimator.estimateDrainRate(
                reading.getString("power_source"),
                reading.optDouble("pct").takeUnless { it.isNaN() },
                reading.optBoolean("low_power_mode"),
                reading.getString("app_state"),
                reading.getLong("now_ms"),
                reading.optBoolean("charging"),
                reading.optBoolean("plugged"),
            )
            JSONObject().put("drain_rate", result.drainRate ?: JSONObject.NULL).put("probe_status", result.probeStatus).toString()
        }
    }
}

internal typealias PendingExport = EngineModule.ExportRequest
internal typealias PendingImport = EngineModule.FileRequest
internal typealias StagedFiles = EngineModule.StagedExport
