/*
 * Passes each non-null engine event to the current result listener, if any, then forwards it with
 * the held context.
 *
 * The host runs the clipboard engine in the sync process: it holds the current engine and its
 * dispatcher, captures clipboard changes into it (foreground and background, skipping what it
 * wrote itself), writes history and received items back to the clipboard, and orchestrates the
 * background sync service from the app's foreground state and the stored settings. Listeners (the
 * bridge service's clients) hear its events as onReceived, resync requests as onFailed and sync
 * state changes as onCompleted.
 */
package app.prinenor.engine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mobile.CancelToken
import mobile.Engine
import mobile.EventSink
import mobile.Mobile
import org.json.JSONObject
import shizuku.Shizuku

internal object ClipboardEngineHost {
    private class EventSinkAdapter(
        private val context: Context,
    ) : EventSink {
        override fun onEvent(event: String?) {
            if (event == null) return
            resultListener()?.onReceived(event)
            forwardEvent(context, event)
        }

        /**
         * Resync requests report failure, using "overflow" when no reason is given.
         */
        override fun onResyncRequired(reason: String?) {
            resultListener()?.onFailed(reason ?: "overflow")
        }
    }

    /** A capture that could not read or import the clipboard; [reason] says why. */
    class CaptureException(val reason: String) : Exception(reason)

    /** The engine that the privileged clipboard service reports to while it is connected. */
    class EngineHandle : Binder() {
        @Volatile
        var engine: Engine? = null
            private set

        fun setEngine(engine: Engine?) {
            this.engine = engine
        }
    }

    private const val TAG = "UnicEngineHost"
    private const val OBSERVE_DEBOUNCE_MS = 150L
    private const val RETRY_DELAY_MS = 1_000L
    private const val REFRESH_INTERVAL_MS = 15L * 60L * 1000L
    private const val RECENT_WRITES = 8

    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "unic-engine") }.asCoroutineDispatcher()
    val scope = CoroutineScope(SupervisorJob() + dispatcher)
    val instance get() = this
    val syncGeneration = AtomicLong()

    @Volatile private var engine: Engine? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var focusProvider: () -> Boolean = { false }
    private val listeners = CopyOnWriteArrayList<ResultListener>()
    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var screenReceiver: ScreenStateReceiver? = null
    private var refreshJob: Job? = null
    @Volatile private var userService: ClipboardUserService? = null
    @Volatile private var handle: EngineHandle? = null

    @Volatile private var captureInProgress = false
    @Volatile private var pendingCapture = false
    @Volatile private var syncPending = false
    @Volatile private var screenOn = true
    @Volatile private var screenLocked = false
    @Volatile private var userPresent = true
    @Volatile private var foreground = false
    @Volatile private var appForeground = false
    @Volatile private var lastText = ""
    @Volatile private var lastImage = ""
    @Volatile private var lastTimestamp = 0L
    @Volatile private var lastVersion: String? = null
    @Volatile private var throttleMs = 1_500L
    @Volatile private var shareSessionActive = false
    @Volatile private var incomingShare = false
    @Volatile private var headlessRecovery = false
    @Volatile private var syncState = ""
    @Volatile private var lastFailure: String? = null
    private val ownWriteIds = ArrayDeque<String>()
    private val ownStamps = ArrayDeque<String>()
    private val recentWrites = ArrayDeque<String>()

    fun engineDispatcher(): CoroutineDispatcher = dispatcher

    fun currentEngine(): Engine? = engine

    fun engineHandle(): EngineHandle? = handle

    fun resultListener(): ResultListener? = listeners.lastOrNull()

    fun addEventListener(context: Context, listener: ResultListener) {
        appContext = context.applicationContext
        listeners.addIfAbsent(listener)
    }

    fun removeEventListener(listener: ResultListener) {
        listeners.remove(listener)
    }

    private fun notifyState(reason: String) = listeners.forEach { it.onCompleted(reason) }

    /** Handles what the host does itself with an engine event: a received item may be applied at once. */
    fun forwardEvent(context: Context, event: String) {
        val json = runCatching { JSONObject(event) }.getOrNull() ?: return
        if (json.optString("type") == "received" && BackgroundSyncSettings.instance.isAutoApplyReceived(context)) {
            scope.launch { runCatching { applyReceivedToClipboard(context, json.getString("receipt_id"), false) } }
        }
    }

    // ---- engine lifecycle ----

    fun initialize(
        context: Context,
        dataDir: String,
        profile: String,
        optionsJson: String?,
        deviceName: String?,
        hasWindowFocus: () -> Boolean,
    ): String {
        val app = context.applicationContext
        appContext = app
        focusProvider = hasWindowFocus
        engine?.close()
        val created = Mobile.newEngine(dataDir, profile, optionsJson)
        created.setEventSink(EventSinkAdapter(app))
        created.setFileDescriptorResolver(UriFileDescriptorResolver(app))
        deviceName?.takeIf { it.isNotBlank() }?.let { created.updateSettings(JSONObject().put("device", JSONObject().put("name", it)).toString()) }
        engine = created
        scope.launch { engineNotifyCoroutine() }
        scope.launch { engineStartCoroutine(app) }
        return created.getState()
    }

    /** Starts observing: the clipboard listener, the screen-state receiver and the sync state. */
    suspend fun startEngine(context: Context) {
        val app = resolveContext(context)
        if (clipListener == null) {
            val listener = ClipboardManager.OnPrimaryClipChangedListener { onClipChanged(app) }
            app.getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(listener)
            clipListener = listener
        }
        if (screenReceiver == null) {
            val receiver = ScreenStateReceiver(app)
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            screenReceiver = receiver
        }
        updateSyncState(app)
        showNotification(app)
        scheduleRefresh(app)
    }

    fun shutdown(context: Context) {
        val app = resolveContext(context)
        clipListener?.let { app.getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(it) }
        clipListener = null
        screenReceiver?.let { runCatching { app.unregisterReceiver(it) } }
        screenReceiver = null
        refreshJob?.cancel()
        engine?.close()
        engine = null
        scope.launch { engineNotifyCoroutine() }
    }

    fun resolveContext(context: Context): Context = context.applicationContext ?: appContext ?: context

    fun isEnabledFor(context: Context): Boolean = BackgroundSyncSettings.instance.isActive(context)

    /** Connects the privileged clipboard service; it reports to the current engine through the handle. */
    fun connectUserService(service: ClipboardUserService?) {
        userService = service
        handle = service?.let { EngineHandle().apply { setEngine(this@ClipboardEngineHost.engine); service.init(this) } }
    }

    // ---- state read and written by the coroutine bodies ----

    fun isPaused() = !foreground

    fun isCaptureInProgress() = captureInProgress

    fun setPendingCapture(value: Boolean) {
        pendingCapture = value
    }

    fun setSyncPending(value: Boolean) {
        syncPending = value
    }

    fun isScreenLocked() = screenLocked

    fun isUserPresent() = userPresent

    fun getThrottleMs() = throttleMs

    fun isForeground() = foreground

    fun isAppForeground() = appForeground

    fun setForeground(value: Boolean) {
        appForeground = value
    }

    fun setLastText(value: String) {
        lastText = value
    }

    fun setLastTimestamp(value: Long) {
        lastTimestamp = value
    }

    fun setScreenOn(on: Boolean) {
        screenOn = on
        screenLocked = !on
        userPresent = on
        val context = appContext ?: return
        if (on) scope.launch { captureRetryCoroutine(context, focusProvider) }
    }

    fun setShareSessionActive(active: Boolean) {
        shareSessionActive = active
    }

    fun beginIncomingShare() {
        incomingShare = true
    }

    fun finishIncomingShare() {
        incomingShare = false
    }

    // ---- capture ----

    private fun onClipChanged(context: Context) {
        val current = engine ?: return
        val token = syncGeneration.incrementAndGet()
        syncPending = true
        pendingCapture = true
        scope.launch {
            delay(OBSERVE_DEBOUNCE_MS)
            if (!isPaused()) backgroundObserveCoroutine(context) else clipboardObserveCoroutine(token, context, current, focusProvider)
        }
    }

    /** Reads the clipboard; an image is named by its URI, text carries its HTML. */
    private fun readPayload(context: Context): ClipboardPayload {
        userService?.takeUnless { focusProvider() }?.let { return readPayload(it) }
        val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return ClipboardPayload.Empty
        if (clip.itemCount == 0) return ClipboardPayload.Empty
        val version = "clip:${clip.description.timestamp}"
        if (ownWriteIds.any { ClipboardFingerprint.matchesWriteId(clip, it) != null }) return ClipboardPayload.Empty
        val item = clip.getItemAt(0)
        val mimes = (0 until clip.description.mimeTypeCount).map { clip.description.getMimeType(it) }
        val uri = item.uri
        if (uri != null && mimes.any { it.startsWith("image/") }) return ClipboardPayload.ImageUri(uri, mimes, version)
        val text = item.text?.toString() ?: item.coerceToText(context)?.toString() ?: return ClipboardPayload.Empty
        return ClipboardPayload.Text(text, item.htmlText.orEmpty(), version)
    }

    /** Without window focus the privileged service reads the clip for the app. */
    private fun readPayload(service: ClipboardUserService): ClipboardPayload {
        val clip = JSONObject(service.primaryClipJson)
        // Its clip carries no write id; the app's own writes are known by their stamp.
        if (clip.optString("stamp").substringAfter(':') in ownStamps) return ClipboardPayload.Empty
        val item = clip.getJSONArray("items").optJSONObject(0) ?: return ClipboardPayload.Empty
        val mimes = clip.getJSONArray("mimes").let { array -> (0 until array.length()).map(array::getString) }
        val uri = item.opt("uri") as? String
        if (uri != null && mimes.any { it.startsWith("image/") }) return ClipboardPayload.ImageUri(Uri.parse(uri), mimes, service.primaryClipVersion)
        val text = item.opt("text") as? String ?: return ClipboardPayload.Empty
        return ClipboardPayload.Text(text, item.opt("html") as? String ?: "", service.primaryClipVersion)
    }

    fun canCaptureInBackground(context: Context): Boolean = focusProvider() || userService != null

    fun observeClipboard(context: Context, engine: Engine) {
        val payload = try {
            staged(context, readPayload(context))
        } catch (e: CaptureException) {
            return recordFailure(context, "capture_failed:${e.reason}")
        }
        if (payload is ClipboardPayload.Empty || payload.version == lastVersion) return markCaptureDone()
        scope.launch { backgroundCaptureCoroutine(context, payload) }
    }

    fun refreshClipboard(context: Context, engine: Engine, allowFocusless: () -> Boolean) {
        if (allowFocusless() || canCaptureInBackground(context)) captureBackground(context, engine, allowFocusless, false)
    }

    fun captureBackground(context: Context, engine: Engine, allowFocusless: () -> Boolean, force: Boolean) {
        if (!allowFocusless() && !canCaptureInBackground(context)) return
        val payload = staged(context, readPayload(context))
        try {
            val text = captureClipboard(context, engine, payload, force, baseline = false)
            if (markCaptured(payload, payload.version, text)) pendingCapture = false
        } catch (e: CaptureException) {
            recordFailure(context, "capture_failed:${e.reason}")
            scope.launch {
                delay(RETRY_DELAY_MS)
                captureRetryCoroutine(context, allowFocusless)
            }
        } finally {
            if (payload is ClipboardPayload.StagedImageFile) runCatching { payload.file.delete() }
        }
    }

    /** An image named by URI is copied to a cache file first, so that its size is known. */
    private fun staged(context: Context, payload: ClipboardPayload): ClipboardPayload {
        if (payload !is ClipboardPayload.ImageUri) return payload
        val file = File.createTempFile("clip-", "." + payload.mimes.first().substringAfter('/'), context.cacheDir)
        return try {
            context.contentResolver.openInputStream(payload.uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                ?: throw CaptureException("unreadable")
            ClipboardPayload.StagedImageFile(file, payload.mimes, payload.version)
        } catch (e: Exception) {
            file.delete()
            if (e is CaptureException) throw e else throw CaptureException("unreadable")
        }
    }

    /** Imports [payload] into the engine and returns the text taken, or null when nothing was. */
    fun captureClipboard(context: Context, engine: Engine, payload: ClipboardPayload, force: Boolean, baseline: Boolean): String? {
        if (incomingShare) return null
        captureInProgress = true
        try {
            return when (payload) {
                is ClipboardPayload.Text -> {
                    val ownWrite = payload.text in recentWrites
                    if (baseline || ownWrite || (!force && payload.text == lastText)) {
                        if (baseline || ownWrite) lastText = payload.text
                        return null
                    }
                    val key = "${payload.version}:${ClipboardFingerprint.sha256Hex(payload.text.toByteArray())}"
                    runCatching { engine.importText(payload.text, payload.html, key) }.getOrElse { throw CaptureException("import_failed") }
                    payload.text
                }
                is ClipboardPayload.StagedImageFile -> {
                    // The same image copied again is one item, even where a capture is forced.
                    val digest = ClipboardFingerprint.sha256Hex(payload.file.readBytes())
                    if (baseline || digest == lastImage) {
                        lastImage = digest
                        return null
                    }
                    val opener = ContentUriFileOpener(context, Uri.fromFile(payload.file), payload.file.length(), payload.version ?: "")
                    runCatching { engine.importFileSource(payload.version ?: payload.file.name, payload.file.name, false, opener) }
                        .getOrElse { throw CaptureException("import_failed") }
                    lastImage = digest
                    null
                }
                else -> null
            }
        } finally {
            captureInProgress = false
        }
    }

    /** The capture that a clip change left owed is done (or there is nothing to capture). */
    private fun markCaptureDone() {
        pendingCapture = false
        syncPending = false
    }

    fun markCaptured(payload: ClipboardPayload, version: String?, text: String?): Boolean {
        if (payload is ClipboardPayload.Empty) return false
        markCaptureDone()
        lastVersion = version
        if (text != null) {
            lastText = text
            lastTimestamp = System.currentTimeMillis()
        }
        return true
    }

    fun recordFailure(context: Context, reason: String) {
        lastFailure = reason
        Log.w(TAG, "Clipboard capture failed ($reason)")
    }

    fun observeCurrentForegroundClipboard(context: Context, force: Boolean, token: CancelToken?): String {
        val current = engine ?: throw IllegalStateException("engine is not initialized")
        if (token?.isCancelled == true) throw IllegalStateException(JSONObject().put("code", "cancelled").put("message", "send session is closed").toString())
        val payload = staged(context, readPayload(context))
        try {
            val text = captureClipboard(context, current, payload, force, baseline = false)
            val captured = markCaptured(payload, payload.version, text) && (text != null || payload is ClipboardPayload.StagedImageFile)
            if (captured) pendingCapture = false
            return JSONObject().put("captured", captured).toString()
        } finally {
            if (payload is ClipboardPayload.StagedImageFile) payload.file.delete()
        }
    }

    // ---- apply ----

    fun rememberClipboardWrite(text: String) {
        synchronized(recentWrites) {
            recentWrites.addLast(text)
            while (recentWrites.size > RECENT_WRITES) recentWrites.removeFirst()
        }
    }

    /**
     * A write that carries a write id is known by that id alone, or by its [stamp] (the clip's
     * fingerprint) where the privileged service reads the clip; without one, by its text.
     */
    fun markSelfAppliedText(text: String, writeId: String? = null, stamp: String? = null) {
        if (writeId != null) return rememberWriteId(writeId, stamp)
        rememberClipboardWrite(text)
        lastText = text
    }

    /** The stamp is kept without its timestamp, which Android sets only on the clipboard's copy. */
    private fun rememberWriteId(writeId: String, stamp: String?) = synchronized(ownWriteIds) {
        ownWriteIds.addLast(writeId)
        stamp?.let { ownStamps.addLast(it.substringAfter(':')) }
        while (ownWriteIds.size > RECENT_WRITES) ownWriteIds.removeFirst()
        while (ownStamps.size > RECENT_WRITES) ownStamps.removeFirst()
    }

    /** Writes [clip] with a fresh write id, so that capture knows it as this app's own. */
    private fun writeClip(context: Context, clip: ClipData): String {
        val writeId = ClipboardFingerprint.withWriteId(clip)
        rememberWriteId(writeId, ClipboardFingerprint.fingerprint(clip))
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: throw IllegalStateException("clipboard unavailable")
        clipboard.setPrimaryClip(clip)
        return writeId
    }

    private fun applyItem(context: Context, historyId: String): String {
        val current = engine ?: throw IllegalStateException("engine is not initialized")
        val item = JSONObject(current.getHistoryItem(historyId))
        val writeId = if (item.getString("kind") == "text") {
            val text = item.getString("text")
            val html = item.optString("html")
            val clip = if (html.isNotEmpty()) ClipData.newHtmlText("Unic", text, html) else ClipData.newPlainText("Unic", text)
            writeClip(context, clip)
        } else {
            val staged = JSONObject(current.stageHistoryExport(historyId, false)).getJSONArray("files").getJSONObject(0)
            val uri = FileProvider.getUriForFile(context, context.packageName + ".unic.fileprovider", File(staged.getString("path")))
            writeClip(context, ClipData.newUri(context.contentResolver, staged.getString("name"), uri))
        }
        return JSONObject().put("applied", true).put("history_id", historyId).put("write_id", writeId).toString()
    }

    fun applyHistoryToClipboard(context: Context, historyId: String): String =
        applyItem(context, historyId)

    fun applyReceivedToClipboard(context: Context, receiptId: String, dismiss: Boolean): String {
        val current = engine ?: throw IllegalStateException("engine is not initialized")
        val items = JSONObject(current.listReceived()).getJSONArray("items")
        val receipt = (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getString("receipt_id") == receiptId }
            ?: throw IllegalStateException(JSONObject().put("code", "not_found").put("message", "no received item $receiptId").toString())
        val result = applyItem(context, receipt.getString("history_id"))
        if (dismiss) current.dismissReceived(receiptId)
        return result
    }

    fun setAutomaticCapture(context: Context, enabled: Boolean) = BackgroundSyncSettings.instance.setAutomaticCapture(context, enabled)

    fun setAutoApplyReceived(context: Context, enabled: Boolean) = BackgroundSyncSettings.instance.setAutoApplyReceived(context, enabled)

    // ---- sync orchestration ----

    fun enterForeground(context: Context, hasWindowFocus: () -> Boolean) {
        focusProvider = hasWindowFocus
        foreground = true
        appForeground = true
        val app = resolveContext(context)
        scope.launch { clipboardSyncCoroutine(app) }
        scope.launch { backgroundObserveCoroutine(app) }
    }

    fun enterBackground(context: Context) {
        foreground = false
        appForeground = false
        val app = resolveContext(context)
        scope.launch { clipboardSyncCoroutine(app) }
    }

    fun onForegroundFocus(context: Context, hasWindowFocus: () -> Boolean) {
        focusProvider = hasWindowFocus
        appForeground = true
        scope.launch { backgroundObserveCoroutine(resolveContext(context)) }
    }

    /** A capture or sync is still owed to the foreground. */
    fun isSyncNeeded(context: Context): Boolean = syncPending || pendingCapture

    fun startBackgroundSync() {
        val context = appContext ?: return
        if (BackgroundSyncSettings.instance.isActive(context)) BackgroundSyncService.startService(context)
    }

    fun updateSyncState(context: Context) {
        val settings = BackgroundSyncSettings.instance
        val state = when {
            !settings.isEnabled(context) -> "disabled"
            settings.isPaused() -> "paused"
            BackgroundSyncService.running -> "running"
            else -> "idle"
        }
        if (state != syncState) {
            syncState = state
            notifyState("sync_state:$state")
        }
    }

    /**
     * Shows the paused notification while sync is enabled but paused, and clears it otherwise; the
     * one that a system timeout posted stays until sync runs again.
     */
    fun showNotification(context: Context) {
        val settings = BackgroundSyncSettings.instance
        val timedOut = BackgroundServiceStopStore.instance.getLastStopReason(context) == "system_timeout"
        if (settings.isEnabled(context) && settings.isPaused() && !BackgroundSyncService.running) {
            BackgroundServiceNotifier.instance.showSyncNotification(context, ResourceIds.pauseTitle)
        } else if (!timedOut || BackgroundSyncService.running) {
            BackgroundServiceNotifier.instance.cancelSyncNotification(context)
        }
    }

    fun scheduleRefresh(context: Context) {
        refreshJob?.cancel()
        if (!isEnabledFor(context)) return
        refreshJob = scope.launch {
            delay(REFRESH_INTERVAL_MS)
            engineRefreshCoroutine(context)
        }
    }

    fun syncOnReceive(context: Context) {
        engine?.refreshRelay()
        updateSyncState(resolveContext(context))
    }

    fun onSyncStarted(context: Context) {
        BackgroundServiceNotifier.instance.hideRestartNotification(context)
        notifyState("service_started")
    }

    fun onSyncStopped(context: Context) = notifyState("service_stopped")

    fun onSyncRunningChanged(context: Context, running: Boolean) {
        updateSyncState(context)
        scope.launch { scheduleSyncCoroutine(context) }
    }

    fun onMulticastLockChanged(context: Context) = notifyState("multicast_lock:${BackgroundSyncService.multicastHeld}")

    fun onStopRequested(context: Context, reason: String) {
        refreshJob?.cancel()
        notifyState("stop_requested:$reason")
    }

    fun markHeadlessRecovery(context: Context) {
        headlessRecovery = true
        notifyState("headless_recovery")
    }

    fun getBackgroundSyncStatus(context: Context): String {
        val settings = BackgroundSyncSettings.instance
        return JSONObject()
            .put("enabled", settings.isEnabled(context))
            .put("paused", settings.isPaused())
            .put("running", BackgroundSyncService.running)
            .put("multicast_lock", BackgroundSyncService.multicastHeld)
            .put("exclude_from_recents", settings.isExcludeFromRecents(context))
            .put("foreground_notification", settings.isForegroundNotification(context))
            .put("automatic_capture", settings.isAutomaticCapture(context))
            .put("auto_apply_received", settings.isAutoApplyReceived(context))
            .put("network", settings.getNetwork(context).wireName)
            .put("headless_recovery", headlessRecovery)
            .put("last_stop_reason", BackgroundServiceStopStore.instance.getLastStopReason(context) ?: JSONObject.NULL)
            .put("last_failure", lastFailure ?: JSONObject.NULL)
            .toString()
    }

    /** Stores the config that JavaScript sends and acts on it: starts, pauses or stops the service. */
    fun updateBackgroundSyncConfig(context: Context, configJson: String): String {
        val config = JSONObject(configJson)
        val settings = BackgroundSyncSettings.instance
        if (config.has("enabled")) settings.setEnabled(context, config.getBoolean("enabled"))
        if (config.has("temp_disabled")) settings.setPaused(config.getBoolean("temp_disabled"))
        if (config.has("exclude_from_recents")) settings.setExcludeFromRecents(context, config.getBoolean("exclude_from_recents"))
        if (config.has("foreground_notification")) settings.setForegroundNotification(context, config.getBoolean("foreground_notification"))
        if (config.has("background_download")) settings.setBackgroundDownload(context, config.getBoolean("background_download"))
        if (config.has("background_upload")) settings.setBackgroundUpload(context, config.getBoolean("background_upload"))
        if (config.has("automatic_capture")) settings.setAutomaticCapture(context, config.getBoolean("automatic_capture"))
        if (config.has("auto_apply_received")) settings.setAutoApplyReceived(context, config.getBoolean("auto_apply_received"))
        if (config.has("network")) settings.setNetwork(context, NetworkType.fromWireName(config.getString("network")))
        if (config.has("device_name")) settings.setDeviceName(context, config.optString("device_name"))
        if (settings.isActive(context)) {
            if (!appForeground) startBackgroundSync()
        } else if (BackgroundSyncService.running) {
            BackgroundSyncService.stopServiceWithReason(context, if (settings.isEnabled(context)) "user_pause" else "user_stop")
        }
        updateSyncState(context)
        showNotification(context)
        return JSONObject(getBackgroundSyncStatus(context)).put("ok", true).toString()
    }

    // ---- privileged clipboard access (Shizuku) ----

    private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    private const val SHIZUKU_GUIDE = "https://shizuku.rikka.app/guide/setup/"

    private fun shizukuInstalled(context: Context) =
        runCatching { context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0) }.isSuccess

    /** Asks Shizuku for its permission; once it is granted, the privileged service is bound and connected. */
    fun requestShizukuPermission(context: Context): Boolean {
        if (!shizukuInstalled(context)) return false
        if (userService == null) {
            Shizuku.requestPermission { granted ->
                if (granted) {
                    Shizuku.bindUserService(context.applicationContext, ClipboardUserServiceImpl::class.java) {
                        connectUserService(ClipboardUserService.ClipboardUserServiceStub.asInterface(it))
                    }
                }
            }
        }
        return userService != null
    }

    /** Opens Shizuku when it is installed (true), or its setup guide (false). */
    fun openShizukuAppOrGuide(context: Context): Boolean {
        val launch = context.packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE)
        val intent = launch ?: Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_GUIDE))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return launch != null
    }

    fun resolveBackgroundClipboardRestriction(context: Context): Boolean =
        userService?.let { runCatching { it.resolveBackgroundClipboardRestriction() }.getOrDefault(false) } ?: false
}
