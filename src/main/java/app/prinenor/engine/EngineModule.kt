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

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    }

    /**
     * Every function below resolves or rejects its promise exactly once on each path it takes.
     * Failures that happen inside a callback arrive as a Result, not as an exception, so the
     * surrounding catch only sees exceptions thrown synchronously by the Engine call itself.
     */
    override fun definition() = ModuleDefinition {
        Name("PrineNorEngine")

        // Release the splash screen once the module is created.
        OnCreate { SplashScreenController.instance.dismiss() }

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
                SplashScreenController.instance.dismiss()
                // The native handler is told first and the JS promise is resolved after it, so
                // native-side readiness work starts before the JS await returns.
                _eventHandler?.handleReady()
                promise.resolve(result)
            } catch (e: Exception) {
                SplashScreenController.instance.dismiss()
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
}
