/*
 * Stand-in for the native engine library's local-P2P engine (package prinenor.engine; the product's
 * native core is not part of this project). Its companion keeps all state in memory and computes
 * every answer from the calls made: init records the mode and device name and raises events through
 * AppEvents; setup moves through its states (new space, join, peer select, PIN wait, passphrase,
 * vault, finalize, revert, cancel); recovery derives ids from the phrase or secrets it was given;
 * settings round-trip; clipboard entries are set, imported, listed, counted, fetched, deleted,
 * cleared and restored to the OS clipboard; pairing moves discovered devices through
 * initiate/verify/reject/unpair/rename; pending calls that the engine raises for JavaScript queue and
 * are consumed, completed or failed; the backup record and the cached key are stored and cleared.
 * Calls that deliver a String fail by throwing; calls that deliver a Result fail through it.
 * announcePeer plays a device being discovered on the network.
 */
package prinenor.engine

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RecoveryState(val hasRecords: Boolean, val enrolled: Boolean, val activeDeviceId: String?) {
    fun toJson(): String = JSONObject().put("has_records", hasRecords).put("enrolled", enrolled)
        .put("active_device_id", activeDeviceId ?: JSONObject.NULL).toString()
}

class RecordIds(private val ids: List<String>) {
    fun toJsonArray(): JSONArray = JSONArray(ids)
}

class Engine private constructor() {
    companion object {
        private var mode: String? = null
        private var deviceName = ""
        private var deviceId = ""
        private var setup = JSONObject().put("state", "uninitialized")
        private var setupPin: String? = null
        private var recoveryPhrase: String? = null
        private val settings = JSONObject()
        private val entries = LinkedHashMap<String, JSONObject>()
        private val discovered = LinkedHashMap<String, JSONObject>()
        private val peers = LinkedHashMap<String, JSONObject>()
        private val sessions = HashMap<String, JSONObject>()
        private val pendingCalls = ArrayDeque<JSONObject>()
        private val openCalls = HashMap<String, JSONObject>()
        private val trusted = LinkedHashMap<String, JSONObject>()
        private val records = LinkedHashMap<String, JSONObject>()
        private var secrets: Pair<String, String>? = null
        private var cachedKek: String? = null
        private var listening = false
        private var foreground = false
        private var lifecycle = "unknown"
        private var theme = "system"
        private var jsBoot = JSONObject()
        private var nextId = 1

        private fun id(prefix: String) = "$prefix-${nextId++}"

        private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun fail(code: String, message: String): Nothing =
            throw IllegalStateException(JSONObject().put("code", code).put("message", message).toString())

        private fun requireInit() {
            if (mode == null) fail("not_initialized", "engine is not initialized")
        }

        private fun emit(event: String, json: JSONObject) = AppEvents.onEvent?.invoke(event, json.toString())

        @Synchronized
        private fun text(callback: (String) -> Unit, block: () -> Any) {
            callback(block().toString())
        }

        @Synchronized
        private fun <T> result(callback: (Result<T>) -> Unit, block: () -> T) {
            callback(runCatching(block))
        }

        // ---- init and state ----

        @Synchronized
        fun init(mode: String, deviceName: String, config: String?, extra: String?): String {
            if (mode != "local_p2p" && mode != "local") fail("invalid_argument", "unsupported mode $mode")
            AppEvents.getAppContext()
            this.mode = mode
            this.deviceName = deviceName
            if (deviceId.isEmpty()) deviceId = "dev-" + sha(deviceName + UUID.randomUUID()).take(16)
            if (setup.getString("state") == "uninitialized") setup = JSONObject().put("state", "needs_setup")
            val state = JSONObject().put("mode", mode).put("device_name", deviceName).put("device_id", deviceId)
                .put("setup_state", setup.getString("state"))
            emit("onEngineInitialized", state)
            return state.toString()
        }

        @Synchronized fun getDeviceId(): String = deviceId.also { requireInit() }

        @Synchronized fun getLocalPeerId(): String = "peer-" + getDeviceId().removePrefix("dev-")

        @Synchronized fun getEncryptionReady(): Boolean = setup.getString("state") == "complete"

        @Synchronized fun getSetupState(): String = setup.toString()

        @Synchronized fun getCurrentState(): String = JSONObject().put("initialized", mode != null).put("setup", setup)
            .put("foreground", foreground).put("listening", listening).put("lifecycle", lifecycle).put("theme", theme).toString()

        @Synchronized fun getStartupState(): String = JSONObject().put("initialized", mode != null).put("mode", mode ?: JSONObject.NULL)
            .put("setup_state", setup.getString("state")).put("js_boot", jsBoot).toString()

        fun startListeners(callback: (Result<Unit>) -> Unit) = result(callback) { requireInit(); listening = true }

        @Synchronized
        fun emitJsBootStateUpdated(setupState: String, sessionReady: Boolean): String {
            jsBoot = JSONObject().put("setup_state", setupState).put("session_ready", sessionReady)
            emit("onJsBootStateUpdated", jsBoot)
            return jsBoot.toString()
        }

        fun onLifecycleEvent(eventType: String, callback: (String) -> Unit) = text(callback) {
            lifecycle = eventType
            // React Native's app states: "active" is the foreground.
            foreground = eventType == "active" || eventType == "foreground"
            JSONObject().put("lifecycle", eventType)
        }

        fun setSystemTheme(theme: String, callback: (String) -> Unit) = text(callback) {
            if (theme !in setOf("light", "dark", "system")) fail("invalid_argument", "unknown theme $theme")
            this.theme = theme
            JSONObject().put("theme", theme)
        }

        @Synchronized fun getSettings(): String = settings.toString()

        fun updateSettings(settingsJson: String, callback: (String) -> Unit) = text(callback) {
            val patch = JSONObject(settingsJson)
            patch.keys().forEach { settings.put(it, patch.get(it)) }
            settings
        }

        // ---- setup ----

        private fun moveSetup(state: String, vararg extra: Pair<String, Any?>): JSONObject {
            requireInit()
            setup = JSONObject().put("state", state)
            extra.forEach { (key, value) -> setup.put(key, value ?: JSONObject.NULL) }
            emit("onSetupStateChanged", setup)
            return setup
        }

        private fun expectSetup(vararg states: String) {
            if (setup.getString("state") !in states) fail("invalid_state", "setup is ${setup.getString("state")}")
        }

        fun startNewSpace(callback: (String) -> Unit) = text(callback) { moveSetup("new_space") }

        fun startJoinSpace(callback: (String) -> Unit) = text(callback) {
            moveSetup("join_space", "peers" to JSONArray(discovered.values.toList()))
        }

        fun selectPairPeer(peerId: String, callback: (String) -> Unit) = text(callback) {
            expectSetup("join_space", "pin_wait")
            if (peerId !in discovered) fail("not_found", "no discovered peer $peerId")
            setupPin = (100000..999999).random().toString()
            moveSetup("pin_wait", "peer_id" to peerId, "pin" to setupPin)
        }

        fun restartSetupPinVerifyWait(callback: (String) -> Unit) = text(callback) {
            expectSetup("pin_wait")
            setupPin = (100000..999999).random().toString()
            moveSetup("pin_wait", "peer_id" to setup.optString("peer_id"), "pin" to setupPin)
        }

        fun submitPassphrase(passphrase: String, callback: (String) -> Unit) = text(callback) {
            expectSetup("pin_wait", "new_space")
            if (passphrase.length < 8) fail("invalid_argument", "passphrase too short")
            moveSetup("passphrase_set", "peer_id" to setup.opt("peer_id"))
        }

        fun createSpace(passphrase: String, confirmPhrase: String, callback: (String) -> Unit) = text(callback) {
            expectSetup("new_space", "passphrase_set")
            if (passphrase.length < 8) fail("invalid_argument", "passphrase too short")
            if (confirmPhrase != passphrase) fail("invalid_argument", "confirmation does not match")
            recoveryPhrase = sha(passphrase + deviceId).chunked(8).take(6).joinToString(" ")
            moveSetup("vault_created", "recovery_phrase" to recoveryPhrase)
        }

        fun finalizeSetup(callback: (Result<Unit>) -> Unit) = result(callback) {
            expectSetup("vault_created", "passphrase_set")
            moveSetup("complete")
            trusted[deviceId] = JSONObject().put("device_id", deviceId).put("name", deviceName)
        }

        fun completeSetupIfPending(callback: (Result<Unit>) -> Unit) = result(callback) {
            if (setup.getString("state") in setOf("vault_created", "passphrase_set")) moveSetup("complete")
        }

        fun revertToNewVault(callback: (String) -> Unit) = text(callback) { moveSetup("new_space") }

        fun cancelSetup(callback: (String) -> Unit) = text(callback) {
            if (setup.getString("state") == "complete") fail("invalid_state", "setup is complete")
            moveSetup("needs_setup")
        }

        @Synchronized
        fun handleSetupAction(action: String, event: String): String {
            val state = moveSetup(action, "event" to event)
            return state.toString()
        }

        // ---- recovery ----

        fun getRecoveryState(callback: (Result<RecoveryState>) -> Unit) = result(callback) {
            RecoveryState(records.isNotEmpty(), trusted.containsKey(deviceId), secrets?.first)
        }

        fun listRecoveryRecords(callback: (Result<RecordIds>) -> Unit) = result(callback) { RecordIds(records.keys.toList()) }

        fun injectRecoverySecrets(deviceId: String, rootKeyHex: String, callback: (Result<Unit>) -> Unit) = result(callback) {
            if (!Regex("[0-9a-fA-F]{32,}").matches(rootKeyHex)) fail("invalid_argument", "root key must be hex")
            secrets = deviceId to rootKeyHex.lowercase()
        }

        fun deriveActiveDeviceId(callback: (String) -> Unit) = text(callback) {
            val (device, key) = secrets ?: fail("invalid_state", "no recovery secrets")
            JSONObject().put("device_id", "dev-" + sha(device + key).take(16))
        }

        fun deriveActiveDeviceIdFromPhrase(phrase: String, callback: (String) -> Unit) = text(callback) {
            val words = phrase.trim().split(Regex("\\s+"))
            if (words.size < 6) fail("invalid_argument", "recovery phrase needs six words")
            JSONObject().put("device_id", "dev-" + sha(words.joinToString(" ")).take(16))
        }

        fun recoverDeviceFromPhrase(phrase: String, callback: (String) -> Unit) = text(callback) {
            val words = phrase.trim().split(Regex("\\s+"))
            if (words.size < 6) fail("invalid_argument", "recovery phrase needs six words")
            deviceId = "dev-" + sha(words.joinToString(" ")).take(16)
            JSONObject().put("device_id", deviceId).put("recovered", true)
        }

        fun enrollThisDevice(passphrase: String?, callback: (String) -> Unit) = text(callback) {
            requireInit()
            trusted[deviceId] = JSONObject().put("device_id", deviceId).put("name", deviceName).put("with_passphrase", passphrase != null)
            JSONObject().put("enrolled", deviceId)
        }

        fun listTrustedDevices(callback: (String) -> Unit) = text(callback) { JSONObject().put("devices", JSONArray(trusted.values.toList())) }

        fun finalizeRecovery(callback: (String) -> Unit) = text(callback) {
            if (!trusted.containsKey(deviceId)) fail("invalid_state", "this device is not enrolled")
            secrets = null
            JSONObject().put("recovered", true).put("device_id", deviceId)
        }

        fun revokeDevice(deviceId: String, callback: (String) -> Unit) = text(callback) {
            trusted.remove(deviceId) ?: fail("not_found", "no trusted device $deviceId")
            JSONObject().put("revoked", deviceId)
        }

        // ---- clipboard entries ----

        private fun addEntry(entry: JSONObject): JSONObject {
            requireInit()
            entries[entry.getString("entry_id")] = entry
            AppEvents.onClipboardEvent?.invoke(entry.getString("entry_id"), "added", deviceId, deviceName)
            return entry
        }

        private fun entry(entryId: String) = entries[entryId] ?: fail("not_found", "no clipboard entry $entryId")

        fun setClipboardContent(text: String, callback: (String) -> Unit) = text(callback) {
            addEntry(JSONObject().put("entry_id", id("entry")).put("kind", "text").put("content", text)
                .put("created_at_ms", System.currentTimeMillis()).put("origin_device_id", deviceId))
        }

        fun importSharedContent(uri: String, mimeType: String, deviceId: String, callback: (String) -> Unit) = text(callback) {
            val entry = JSONObject().put("entry_id", id("entry")).put("mime", mimeType).put("origin_device_id", deviceId)
                .put("created_at_ms", System.currentTimeMillis())
            val context = AppEvents.getAppContext()
            if (mimeType.startsWith("text/") && context != null) {
                val content = context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes().toString(Charsets.UTF_8) }
                    ?: fail("unavailable", "cannot read shared content")
                entry.put("kind", "text").put("content", content)
            } else {
                entry.put("kind", "file").put("uri", uri)
            }
            addEntry(entry)
        }

        fun getClipboardEntries(limit: Int, offset: Int, callback: (String) -> Unit) = text(callback) {
            requireInit()
            val newest = entries.values.reversed()
            JSONObject().put("entries", JSONArray(newest.drop(maxOf(0, offset)).take(maxOf(0, limit)))).put("total", newest.size)
        }

        fun getClipboardEntry(entryId: String, callback: (String) -> Unit) = text(callback) { entry(entryId) }

        fun getClipboardStats(callback: (String) -> Unit) = text(callback) {
            JSONObject().put("count", entries.size).put("text_bytes", entries.values.sumOf { it.optString("content").toByteArray().size })
        }

        fun deleteClipboardEntry(entryId: String, callback: (String) -> Unit) = text(callback) {
            entries.remove(entryId) ?: fail("not_found", "no clipboard entry $entryId")
            AppEvents.onClipboardEvent?.invoke(entryId, "deleted", deviceId, deviceName)
            JSONObject().put("deleted", entryId)
        }

        fun clearClipboard(callback: (String) -> Unit) = text(callback) {
            val count = entries.size
            entries.clear()
            JSONObject().put("deleted", count)
        }

        /** Writes the entry's text back to the OS clipboard. */
        fun restoreClipboardEntry(entryId: String, callback: (String) -> Unit) = text(callback) {
            val entry = entry(entryId)
            val content = entry.optString("content").takeIf { entry.optString("kind") == "text" } ?: fail("invalid_argument", "only text entries can be restored")
            val context = AppEvents.getAppContext() ?: fail("unavailable", "no app context")
            Handler(Looper.getMainLooper()).post {
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("PrineNor", content))
            }
            JSONObject().put("restored", entryId)
        }

        fun getProviderBlobEnvelope(representationId: String, callback: (Result<Any?>) -> Unit) = result<Any?>(callback) {
            val entry = entry(representationId)
            // A shared file is kept by its address; its bytes are read from there.
            val bytes = if (entry.optString("kind") == "file") {
                AppEvents.getAppContext()?.contentResolver?.openInputStream(Uri.parse(entry.getString("uri")))?.use { it.readBytes() }
                    ?: fail("unavailable", "cannot read the shared file")
            } else {
                entry.optString("content").toByteArray()
            }
            JSONObject().put("representation_id", representationId).put("mime", entry.optString("mime", "text/plain"))
                .put("size", bytes.size).put("data_base64", java.util.Base64.getEncoder().encodeToString(bytes)).toString()
        }

        // ---- pairing ----

        @Synchronized
        fun announcePeer(peerId: String, name: String) {
            discovered[peerId] = JSONObject().put("peer_id", peerId).put("name", name)
            emit("onPeerDiscovered", discovered.getValue(peerId))
        }

        fun requestDeviceList(callback: (String) -> Unit) = text(callback) { JSONObject().put("devices", JSONArray(discovered.values.toList())) }

        fun initiatePairing(deviceId: String, callback: (String) -> Unit) = text(callback) {
            val peer = discovered[deviceId] ?: fail("not_found", "no discovered device $deviceId")
            val session = JSONObject().put("session_id", id("pairing")).put("peer_id", deviceId)
                .put("code", (100000..999999).random().toString()).put("state", "verifying")
            sessions[session.getString("session_id")] = session
            val call = JSONObject().put("call_id", id("call")).put("method", "confirmPairingCode")
                .put("params", JSONObject().put("session_id", session.getString("session_id")).put("code", session.getString("code")).put("name", peer.getString("name")))
            pendingCalls.addLast(call)
            emit("onPendingCall", call)
            session
        }

        private fun session(sessionId: String) = sessions[sessionId]?.takeIf { it.getString("state") == "verifying" }
            ?: fail("not_found", "no pairing session $sessionId")

        fun verifyPairing(pairingSessionId: String, matches: Boolean, callback: (String) -> Unit) = text(callback) {
            val session = session(pairingSessionId)
            if (matches) {
                val peerId = session.getString("peer_id")
                peers[peerId] = JSONObject().put("peer_id", peerId).put("name", discovered.getValue(peerId).getString("name")).put("alias", JSONObject.NULL)
                session.put("state", "paired")
            } else {
                session.put("state", "rejected")
            }
            session
        }

        fun rejectPairing(pairingSessionId: String, callback: (String) -> Unit) = text(callback) { session(pairingSessionId).put("state", "rejected") }

        fun getPairedPeers(callback: (String) -> Unit) = text(callback) { JSONObject().put("peers", JSONArray(peers.values.toList())) }

        fun getPairedPeersWithStatus(callback: (String) -> Unit) = text(callback) {
            JSONObject().put("peers", JSONArray(peers.values.map { JSONObject(it.toString()).put("online", discovered.containsKey(it.getString("peer_id"))) }))
        }

        fun updatePairedPeerName(peerId: String, alias: String?, callback: (String) -> Unit) = text(callback) {
            (peers[peerId] ?: fail("not_found", "no paired peer $peerId")).put("alias", alias ?: JSONObject.NULL)
        }

        fun unpairPeer(peerId: String, callback: (String) -> Unit) = text(callback) {
            peers.remove(peerId) ?: fail("not_found", "no paired peer $peerId")
            JSONObject().put("unpaired", peerId)
        }

        @Synchronized fun getP2pPeersSnapshot(): String = JSONObject().put("discovered", JSONArray(discovered.values.toList()))
            .put("paired", JSONArray(peers.values.toList())).toString()

        @Synchronized fun getP2PPeers(): String = JSONArray(peers.keys.toList()).toString()

        fun sendPairingCommand(commandJson: String, callback: (String) -> Unit) {
            val command = JSONObject(commandJson)
            when (command.optString("command")) {
                "initiate" -> initiatePairing(command.getString("peer_id"), callback)
                "verify" -> verifyPairing(command.getString("session_id"), command.getBoolean("matches"), callback)
                "reject" -> rejectPairing(command.getString("session_id"), callback)
                else -> fail("invalid_argument", "unknown pairing command")
            }
        }

        // ---- receive service and pending calls ----

        @Synchronized fun restartReceiveService(): Boolean = mode != null && listening

        @Synchronized fun getPendingCall(): String? = pendingCalls.firstOrNull()?.toString()

        @Synchronized fun consumePendingCall(): String? = pendingCalls.removeFirstOrNull()?.also { openCalls[it.getString("call_id")] = it }?.toString()

        private fun openCall(callId: String) = openCalls.remove(callId) ?: fail("not_found", "no open pending call $callId")

        fun completePendingCall(callId: String, resultJson: String, callback: (String) -> Unit) = text(callback) {
            val call = openCall(callId)
            val result = JSONObject(resultJson)
            if (call.getString("method") == "confirmPairingCode") {
                sessions[call.getJSONObject("params").getString("session_id")]?.put("confirmed", result.optBoolean("confirmed"))
            }
            JSONObject().put("completed", callId)
        }

        fun failPendingCall(callId: String, errorJson: String, callback: (String) -> Unit) = text(callback) {
            openCall(callId)
            JSONObject().put("failed", callId).put("error", JSONObject(errorJson))
        }

        fun triggerReconnect(callback: (Result<Unit>) -> Unit) = result(callback) {
            requireInit()
            emit("onReconnect", JSONObject().put("peers", peers.size))
        }

        fun flipToBackgroundIfActive(callback: (Result<Boolean>) -> Unit) = result(callback) {
            requireInit()
            foreground.also { foreground = false }
        }

        fun foregroundBlur(callback: (Result<Unit>) -> Unit) = result(callback) {
            requireInit()
            foreground = false
            AppEvents.onForegroundEvent?.invoke(ForegroundEvent("blur", deviceId))
        }

        fun restoreBackgroundSyncConfig(callback: (Result<Unit>) -> Unit) = result(callback) { requireInit() }

        // ---- backup record ----

        fun persistBackupRecord(kekHex: String, phraseWords: String, keyName: String, iv: String, sealed: String, callback: (Result<Unit>) -> Unit) =
            result(callback) {
                records[keyName] = JSONObject().put("key_name", keyName).put("iv", iv).put("sealed", sealed)
                    .put("phrase_hash", sha(phraseWords)).put("kek_hash", sha(kekHex))
            }

        @Synchronized fun getBackupRecord(): String? = records.values.lastOrNull()?.toString()

        @Synchronized
        fun cacheDerivedKek(kekHex: String) {
            if (!Regex("[0-9a-fA-F]+").matches(kekHex)) fail("invalid_argument", "key must be hex")
            cachedKek = kekHex
        }

        fun clearCachedDerivedKek(callback: (Result<Unit>) -> Unit) = result(callback) { cachedKek = null }
    }
}
