/*
 * Exposes the clipboard engine to one UI client over a binder, and only accepts callers that run
 * under the app's own UID. A client attaches through setShareSessionFlag. After that, every
 * invokeMethod call checks that the caller is still the attached client, parses a JSON argument
 * array and runs the named operation, mostly on the engine dispatcher. The result or error text
 * comes back wrapped in an EngineMessage. Engine events, setup progress and completion go back
 * through the attached client's callbacks. Detaching cancels the pending setup run and every open
 * send session, and stops event forwarding; it happens on request, when a callback fails, when the
 * client's process dies, or when the service is destroyed.
 */
package app.prinenor.engine

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import kotlinx.coroutines.runBlocking
import mobile.CancelToken
import mobile.Engine
import mobile.MigrationSession
import mobile.Mobile
import mobile.SecretProvider
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class EngineBridgeService : Service() {
    /**
     * The single attached client. It is volatile because event and progress callbacks read it
     * without taking the lock; when it is null, those callbacks are dropped.
     */
    @Volatile private var uiClient: IEngineUi? = null
    private var deathRecipient: IBinder.DeathRecipient? = null

    /**
     * Set only while runSetup is running. This lets cancelSetupMigration, which is handled on the
     * binder thread, cancel a run that is holding the engine dispatcher.
     */
    @Volatile private var setupCancelToken: CancelToken? = null
    /**
     * Opened by the first setup call and reused by every later setup call.
     */
    private var setupSession: MigrationSession? = null
    /**
     * Open send sessions, keyed by random UUID text. They are read and changed only while holding
     * the service lock.
     */
    private val sendSessions = mutableMapOf<String, CancelToken>()

    private val eventSink =
        object : ResultListener {
            override fun onReceived(eventJSON: String) {
                val client = uiClient ?: return
                try {
                    // Oversized events are not forwarded; the client only gets an overflow signal.
                    if (eventJSON.length <= MAX_CALLBACK_PAYLOAD_CHARS) {
                        client.onEvent(eventJSON)
                    } else {
                        client.onFailed("overflow")
                    }
                } catch (_: RemoteException) {
                    // A failed callback is treated as a lost client: detaching cancels its work
                    // and unregisters this sink from the host.
                    detachClient(client.asBinder())
                }
            }

            override fun onFailed(reason: String) {
                val client = uiClient ?: return
                try {
                    client.onFailed(reason)
                } catch (_: RemoteException) {
                    detachClient(client.asBinder())
                }
            }

            override fun onCompleted(reason: String) {
                val client = uiClient ?: return
                try {
                    client.onCompleted(reason)
                } catch (_: RemoteException) {
                    detachClient(client.asBinder())
                }
            }
        }

    private val bridgeStub = BridgeStub()

    private inner class BridgeStub : EngineBridge.EngineBridgeStub() {
        override fun unregisterCallback(ui: IEngineUi) {
            enforceAppUid()
            detachClient(ui.asBinder())
        }

        override fun invokeMethod(
            ui: IEngineUi,
            method: String,
            input: EngineMessage,
        ): EngineMessage =
            try {
                // The inner catch turns any failure into an error EngineMessage carrying the
                // exception text, including a failed UID or attachment check. The outer finally
                // closes the input message on every path.
                try {
                    enforceAppUid()
                    checkAttached(ui)
                    // Arguments arrive as JSON array text, and each method reads fixed positions
                    // from it.
                    val args = JSONArray(input.readText())
                    val data =
                        when (method) {
                            "beginSendSession" -> createSendSession(ui)
                            "cancelSendSession" -> {
                                closeSendSession(ui, args.getString(0))
                                ""
                            }
                            "cancelSetupMigration" -> {
                                // Handled here, outside the engine dispatcher, because a running
                                // setup keeps that dispatcher busy. With no run in progress the
                                // token is null and nothing happens.
                                setupCancelToken?.cancel()
                                ""
                            }
                            "getCloudStatus", "getCloudRelayUsage" ->
                                invokeEngine(method, args, null)
                            else ->
                                runBlocking(ClipboardEngineHost.engineDispatcher()) {
                                    // Checked again after the wait for the dispatcher, because the
                                    // client may have detached while this call was queued.
                                    checkAttached(ui)
                                    dispatch(method, args, resolveSendToken(ui, method, args))
                                }
                        }
                    EngineMessage.create(applicationContext, data)
                } catch (e: Exception) {
                    EngineMessage.create(
                        applicationContext,
                        e.message ?: "engine operation failed",
                        true,
                    )
                }
            } finally {
                runCatching { input.close() }
            }

        override fun setShareSessionFlag(
            ui: IEngineUi,
            shareSessionActive: Boolean,
        ) {
            enforceAppUid()
            // Attaching a binder that is already attached returns early. The share flag therefore
            // only takes effect on a first or replacing attach.
            attachClient(ui, shareSessionActive)
        }
    }

    override fun onBind(intent: Intent?): IBinder = bridgeStub

    override fun onDestroy() {
        // Detaching here cancels outstanding setup and send work before the service goes away.
        uiClient?.asBinder()?.let(::detachClient)
        super.onDestroy()
    }

    @Synchronized
    private fun attachClient(
        ui: IEngineUi,
        shareSessionActive: Boolean,
    ) {
        val binder = ui.asBinder()
        if (uiClient?.asBinder() == binder) return
        // A different binder replaces the old client, and the old client's sessions are cancelled
        // first.
        uiClient?.asBinder()?.let(::detachClient)
        val recipient = IBinder.DeathRecipient { onBinderDied(binder) }
        // The link is made before any field changes. If the binder is already dead, linkToDeath
        // throws and no client is left attached.
        binder.linkToDeath(recipient, 0)
        deathRecipient = recipient
        uiClient = ui
        if (shareSessionActive) ClipboardEngineHost.setShareSessionActive(true)
        // The sink is added only once the client is set, so forwarded events always have a
        // receiver.
        ClipboardEngineHost.addEventListener(applicationContext, eventSink)
    }

    @Synchronized
    private fun createSendSession(ui: IEngineUi): String {
        checkAttached(ui)
        val id = UUID.randomUUID().toString()
        // Each session gets its own cancel token. Later engine calls name the id to run under that
        // token.
        sendSessions[id] = Mobile.newCancelToken()
        return id
    }

    private fun closeSendSession(
        ui: IEngineUi,
        id: String,
    ) {
        val token =
            synchronized(this) {
                checkAttached(ui)
                // The session is removed under the lock but cancelled after the lock is released.
                // An unknown or already closed id yields null, and nothing is cancelled.
                sendSessions.remove(id)
            }
        token?.cancel()
    }

    private fun resolveSendToken(
        ui: IEngineUi,
        method: String,
        args: JSONArray,
    ): CancelToken? {
        // Position of the session id in each method's arguments; for example, importText reads
        // args[3] and commitContent reads args[1]. Methods not listed here run without a token.
        val sessionIndex =
            when (method) {
                "commitContent" -> 1
                "importText" -> 3
                "importFileSource" -> 5
                "observeCurrentForegroundClipboard", "resendHistoryItem" -> 1
                else -> return null
            }
        // A missing or JSON-null id means the call is not tied to any session.
        val id = optStringArg(args, sessionIndex) ?: return null
        return synchronized(this) {
            checkAttached(ui)
            // A named session that was closed, or cleared by a detach, fails the call with a
            // cancelled error instead of letting it run without a token.
            sendSessions[id]
                ?: throw IllegalStateException(
                    JSONObject().put("code", "cancelled").put("message", "send session is closed").toString(),
                )
        }
    }

    private fun enforceAppUid() {
        // Binder.getCallingUid reports the caller's UID only inside an incoming binder
        // transaction, so this is called first in each stub method.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw SecurityException("engine bridge requires app UID")
        }
    }

    private fun checkAttached(ui: IEngineUi) {
        // Compares the underlying binders, so the check holds for any wrapper of the attached
        // client.
        if (uiClient?.asBinder() != ui.asBinder()) {
            throw invalidStateError("engine client is detached")
        }
    }

    @Synchronized
    private fun detachClient(binder: IBinder) {
        // A binder that is not the attached one is ignored, so after the first detach, repeated
        // detaches from other paths do nothing.
        if (uiClient?.asBinder() != binder) return
        deathRecipient?.let { binder.unlinkToDeath(it, 0) }
        deathRecipient = null
        uiClient = null
        // Cancelling the tokens ends in-flight setup and send calls that are waiting on them.
        setupCancelToken?.cancel()
        sendSessions.values.forEach(CancelToken::cancel)
        sendSessions.clear()
        ClipboardEngineHost.removeEventListener(eventSink)
    }

    private fun onBinderDied(binder: IBinder) {
        detachClient(binder)
    }

    private fun dispatch(
        method: String,
        args: JSONArray,
        sendToken: CancelToken?,
    ): String {
        val host = ClipboardEngineHost
        return when (method) {
            "initialize" ->
                host.initialize(
                    applicationContext,
                    args.getString(0),
                    args.getString(1),
                    optStringArg(args, 2),
                    optStringArg(args, 3),
                    ::hasWindowFocus,
                )

            "startupEntry" -> {
                // The startup methods only feed StartupTracker and return empty text.
                StartupTracker.INSTANCE.onStartupKey(args.getString(0), args.getLong(1))
                ""
            }

            "startupKind" -> {
                StartupTracker.INSTANCE.onStartupKind(args.getString(0))
                ""
            }

            "startupPhase" -> {
                StartupTracker.INSTANCE.onStartupPhase(args.getString(0))
                ""
            }

            "startupFinish" -> {
                StartupTracker.INSTANCE.onStartupFinish(args.getString(0))
                ""
            }

            "startupForeground" -> {
                StartupTracker.INSTANCE.recordResumeTime()
                ""
            }

            "startupBackground" -> {
                StartupTracker.INSTANCE.onCancel()
                ""
            }

            "startupResume" -> {
                StartupTracker.INSTANCE.resumeStartup()
                ""
            }

            "foreground" -> {
                if (args.getBoolean(0)) {
                    // hasWindowFocus is passed as a function, so the host asks the attached client
                    // for focus at the moment it needs the answer.
                    host.enterForeground(applicationContext, ::hasWindowFocus)
                } else {
                    host.enterBackground(applicationContext)
                }
                ""
            }

            "foregroundFocus" -> {
                host.onForegroundFocus(applicationContext, ::hasWindowFocus)
                ""
            }

            "shutdown" -> {
                host.shutdown(applicationContext)
                ""
            }

            "setupState" -> openSetupSession(args).state

            "detectSetupSource" -> openSetupSession(args).detectSource(args.getString(3))

            "selectSetupSource" -> openSetupSession(args).selectSource(args.getString(3))

            "beginLaterMigration" -> {
                // The running engine host is shut down before the later migration begins.
                host.shutdown(applicationContext)
                openSetupSession(args).beginLaterMigration()
                ""
            }

            "getSmsCodeAutoCaptureEnabled" ->
                SmsReceiverToggle.isSmsReceiverEnabled(applicationContext).toString()

            "setSmsCodeAutoCaptureEnabled" -> {
                // Returns the toggle's result as text, for example "true" or "false".
                val result = SmsReceiverToggle.setSmsReceiverEnabled(applicationContext, args.getBoolean(0))
                result.toString()
            }

            "runSetupMigration" ->
                runSetup(
                    openSetupSession(args),
                    optStringArg(args, 3),
                )

            "markSetupComplete" -> {
                openSetupSession(args).markComplete()
                ""
            }

            "getBackgroundSyncEnabled" ->
                BackgroundSyncSettings.instance.isActive(applicationContext).toString()

            "getBackgroundSyncStatus" -> host.getBackgroundSyncStatus(applicationContext)

            "requestShizukuPermission" -> host.requestShizukuPermission(applicationContext).toString()

            "openShizukuAppOrGuide" -> host.openShizukuAppOrGuide(applicationContext).toString()

            "resolveBackgroundClipboardRestriction" ->
                host.resolveBackgroundClipboardRestriction(applicationContext).toString()

            "updateBackgroundSyncConfig" -> host.updateBackgroundSyncConfig(applicationContext, args.getString(0))

            "setShareSessionActive" -> {
                host.setShareSessionActive(args.getBoolean(0))
                ""
            }

            "beginIncomingShare" -> {
                host.beginIncomingShare()
                ""
            }

            "finishIncomingShare" -> {
                host.finishIncomingShare()
                ""
            }

            "applyHistoryToClipboard" -> host.applyHistoryToClipboard(applicationContext, args.getString(0))

            "applyReceivedToClipboard" ->
                host.applyReceivedToClipboard(
                    applicationContext,
                    args.getString(0),
                    args.getBoolean(1),
                )

            "setAutomaticCapture" -> {
                host.setAutomaticCapture(applicationContext, args.getBoolean(0))
                ""
            }

            "setAutoApplyReceived" -> {
                host.setAutoApplyReceived(applicationContext, args.getBoolean(0))
                ""
            }

            "markSelfAppliedText" -> {
                // Fails with invalid_state when no engine exists, before the host is asked to mark
                // the text.
                host.currentEngine() ?: throw invalidStateError("engine is not initialized")
                host.markSelfAppliedText(args.getString(0), optStringArg(args, 1), optStringArg(args, 2))
                ""
            }

            "observeCurrentForegroundClipboard" ->
                host.observeCurrentForegroundClipboard(applicationContext, args.getBoolean(0), sendToken)

            else -> invokeEngine(method, args, sendToken)
        }
    }

    private fun runSetup(
        session: MigrationSession,
        passphrase: String?,
    ): String {
        // A fresh token for each run, published so that cancelSetupMigration can reach it.
        val token = Mobile.newCancelToken()
        setupCancelToken = token
        // An empty passphrase counts as none. For example, "" passes null and "ab" passes its two
        // UTF-8 bytes.
        val secret = passphrase?.takeIf(String::isNotEmpty)?.toByteArray(Charsets.UTF_8)
        try {
            return session.run(token, secret, PassphraseSecretProvider()) { status, done, total ->
                reportSetupProgress(status, done, total)
            }
        } finally {
            // The secret bytes are zeroed and the token is cleared whether the run returns or
            // throws.
            secret?.fill(0)
            setupCancelToken = null
        }
    }

    private fun reportSetupProgress(
        status: String?,
        done: Long,
        total: Long,
    ) {
        // Progress is dropped when no client is attached. A failed delivery detaches the client,
        // which also cancels this run's token.
        val client = uiClient ?: return
        try {
            client.onSetupProgress(status.orEmpty(), done, total)
        } catch (_: RemoteException) {
            detachClient(client.asBinder())
        }
    }

    /**
     * Returns the cached session when there is one, ignoring args 0 to 2. Only the first call
     * opens the flow from args[0] and args[1], configures it with args[2] and records args[0] as
     * the startup path.
     */
    private fun openSetupSession(args: JSONArray): MigrationSession =
        setupSession
            ?: Mobile
                .openSetupFlow(args.getString(0), args.getString(1))
                .apply { configureLegacyMobile(args.getString(2)) }
                .also {
                    StartupTracker.INSTANCE.onStartupPath(args.getString(0))
                    setupSession = it
                }

    /**
     * Reports no focus when no client is attached or the call to it fails.
     */
    private fun hasWindowFocus(): Boolean = try { uiClient?.hasWindowFocus() == true } catch (_: RemoteException) { false }

    /**
     * Cloud status calls also come here straight from the binder thread, without the engine
     * dispatcher.
     */
    private fun invokeEngine(
        method: String,
        args: JSONArray,
        sendToken: CancelToken?,
    ): String = EngineCommandHandler.INSTANCE.dispatch(applicationContext, requireEngine(), method, args, sendToken)

    /**
     * Fails with an invalid_state error until the host holds an engine.
     */
    private fun requireEngine(): Engine =
        ClipboardEngineHost.currentEngine() ?: throw invalidStateError("engine is not initialized")

    /**
     * Errors carry JSON text, such as {"code":"invalid_state","message":"engine client is
     * detached"}, which invokeMethod returns as the error payload.
     */
    private fun invalidStateError(message: String): IllegalStateException =
        IllegalStateException(
            JSONObject()
                .put("code", "invalid_state")
                .put("message", message)
                .toString(),
        )

    /**
     * isNull is also true for an index past the end of the array, so omitted trailing arguments
     * read as null instead of throwing.
     */
    private fun optStringArg(
        args: JSONArray,
        index: Int,
    ): String? = if (args.isNull(index)) null else args.getString(index)

    /**
     * Always throws. A run that asks this provider for a key fails, so secrets reach the engine
     * only through the passphrase bytes.
     */
    private class PassphraseSecretProvider : SecretProvider {
        override fun readSecret(
            keyName: String?,
            keyLabel: String?,
        ): ByteArray = error("v1 secret must be entered via passphrase on android")
    }

    private companion object {
        /**
         * An event of 24577 characters is replaced by an overflow failure; events of 24576
         * characters or fewer are forwarded unchanged.
         */
        const val MAX_CALLBACK_PAYLOAD_CHARS = 24576
    }
}
