/*
 * Stand-in for the native clipboard engine (gomobile package `mobile`; the product's native core is
 * not part of this project). It keeps the history, settings, leases, pairing, received items and
 * operations of its data directory in memory (Store) and answers every call from the calls made
 * before; errors carry the JSON {"code", "message"}, and a cancelled token fails its call. Events go
 * to the sink that the app registers. deliverFromPeer plays a paired device sending an item.
 */
package mobile

import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal class Item(
    val id: String,
    val kind: String,
    var text: String?,
    var html: String?,
    val name: String?,
    val mime: String?,
    val bytes: ByteArray?,
    val reference: String?,
    val sizeBytes: Long,
    val observationKey: String?,
    val origin: String,
    val createdAtMs: Long,
) {
    var revision = 1L
    var pinned = false
    val tags = sortedSetOf<String>()

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("revision", revision.toString()).put("kind", kind)
        .put("text", text ?: JSONObject.NULL).put("html", html ?: JSONObject.NULL)
        .put("name", name ?: JSONObject.NULL).put("mime", mime ?: JSONObject.NULL)
        .put("size_bytes", sizeBytes).put("reference", reference != null)
        .put("origin", origin).put("created_at_ms", createdAtMs)
        .put("pinned", pinned).put("tags", JSONArray(tags.toList()))
}

internal class Lease(val id: String, val name: String, val bytes: ByteArray?, val reference: String?, val size: Long, val version: String)

/** The in-memory state of one data directory. */
internal class Store {
    val deviceId = "dev-" + UUID.randomUUID()
    val items = LinkedHashMap<String, Item>()
    private var nextId = 1L
    val settings = JSONObject()
        .put("sync", JSONObject().put("cross_network_file_max_bytes", 100L * 1024 * 1024).put("lan_direct", JSONObject().put("enabled", false)))
        .put("history", JSONObject().put("max_items", 1000))
    val leases = HashMap<String, Lease>()
    val received = LinkedHashMap<String, JSONObject>()
    val operations = HashMap<String, JSONObject>()
    val candidates = LinkedHashMap<String, JSONObject>()
    val devices = LinkedHashMap<String, JSONObject>()
    var pairingCode: JSONObject? = null
    val exceptions = mutableListOf<String>()
    var telemetry = false
    var logLevel: JSONObject? = null
    var relay = "disconnected"
    var accountDeleted = false
    var sentBytes = 0L
    var submissions = 0
    var sink: EventSink? = null
    val cloudDevices = LinkedHashMap<String, JSONObject>()
    var startupEntry: JSONObject? = null
    val deviceSecret = UUID.randomUUID().toString()

    @Synchronized
    fun newId(prefix: String) = "$prefix-${nextId++}"

    @Synchronized
    fun add(item: Item): Item {
        items[item.id] = item
        emit(JSONObject().put("type", "history.added").put("history_id", item.id))
        return item
    }

    fun addText(text: String, html: String, key: String?, origin: String = "local"): Item =
        add(Item(newId("h"), "text", text, html, null, "text/plain", null, null, text.length.toLong(), key, origin, System.currentTimeMillis()))

    fun emit(event: JSONObject) {
        sink?.onEvent(event.toString())
    }
}

class Engine internal constructor(
    private val store: Store,
    private val dataDir: String,
    private val profile: String,
    optionsJson: String?,
) {
    val options: JSONObject = optionsJson?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
    private var descriptorResolver: FileDescriptorResolver? = null

    fun setEventSink(sink: EventSink?) = synchronized(store) { store.sink = sink }

    fun setFileDescriptorResolver(resolver: FileDescriptorResolver?) {
        descriptorResolver = resolver
    }

    // ---- state and settings ----

    fun getState(): String = synchronized(store) {
        JSONObject().put("device_id", store.deviceId).put("profile", profile).put("data_dir", dataDir)
            .put("settings", JSONObject().put("value", JSONObject(store.settings.toString())))
            .put("history_count", store.items.size).put("paired_devices", store.devices.size)
            .put("relay", store.relay).toString()
    }

    fun updateSettings(requestJson: String): String = synchronized(store) {
        merge(store.settings, JSONObject(requestJson))
        store.emit(JSONObject().put("type", "settings.changed"))
        JSONObject().put("settings", JSONObject().put("value", JSONObject(store.settings.toString()))).toString()
    }

    private fun merge(target: JSONObject, patch: JSONObject) {
        patch.keys().forEach { key ->
            val value = patch.get(key)
            val current = target.optJSONObject(key)
            if (value is JSONObject && current != null) merge(current, value) else target.put(key, value)
        }
    }

    fun setTelemetryEnabled(enabled: Boolean): String = synchronized(store) {
        store.telemetry = enabled
        getTelemetryState()
    }

    fun getTelemetryState(): String = JSONObject().put("enabled", store.telemetry).toString()

    fun setLocalLogLevelOverride(level: String, durationMs: Long, persist: Boolean): String = synchronized(store) {
        store.logLevel = JSONObject().put("level", level).put("expires_at_ms", System.currentTimeMillis() + durationMs).put("persist", persist)
        getDiagnosticLogLevelState()
    }

    fun getDiagnosticLogLevelState(): String = synchronized(store) {
        val override = store.logLevel?.takeIf { it.getLong("expires_at_ms") > System.currentTimeMillis() }
        JSONObject().put("level", override?.getString("level") ?: "info").put("override", override ?: JSONObject.NULL).toString()
    }

    fun getCapabilities(): String = JSONObject().put("file_import_max_bytes", Mobile.fileImportMaxBytes())
        .put("lan_direct", true).put("actions", JSONArray(ACTIONS)).toString()

    // ---- history ----

    fun importText(text: String, html: String, observationKey: String): String = synchronized(store) {
        val existing = store.items.values.firstOrNull { observationKey.isNotEmpty() && it.observationKey == observationKey }
        val item = existing ?: store.addText(text, html, observationKey.ifEmpty { null })
        JSONObject().put("item", item.json()).put("duplicate", existing != null).toString()
    }

    /** Reads the whole source; with [asLease] it is held as a lease for commitContent, else it becomes a history item. */
    fun importFileSource(idempotencyKey: String, name: String, asLease: Boolean, opener: FileOpener): String {
        val expected = opener.size()
        if (expected > Mobile.fileImportMaxBytes()) throw EngineError("limit_exceeded", "file exceeds the import size limit")
        val bytes = java.io.ByteArrayOutputStream()
        val stream = opener.open()
        try {
            while (true) {
                val chunk = stream.readChunk(64 * 1024)
                if (chunk.isEmpty()) break
                bytes.write(chunk)
                if (bytes.size() > expected) throw EngineError("invalid_content", "file is larger than its declared size")
            }
        } finally {
            stream.close()
        }
        if (bytes.size().toLong() != expected) throw EngineError("invalid_content", "file is smaller than its declared size")
        return synchronized(store) {
            if (asLease) {
                val lease = Lease(store.newId("lease"), name, bytes.toByteArray(), null, expected, opener.version())
                store.leases[lease.id] = lease
                leaseJson(lease, idempotencyKey)
            } else {
                val item = store.add(fileItem(name, bytes.toByteArray(), null, expected, idempotencyKey, "local"))
                JSONObject().put("item", item.json()).toString()
            }
        }
    }

    fun importFileReference(idempotencyKey: String, name: String, size: Long, reference: String): String = synchronized(store) {
        val lease = Lease(store.newId("lease"), name, null, reference, size, "reference")
        store.leases[lease.id] = lease
        leaseJson(lease, idempotencyKey)
    }

    private fun leaseJson(lease: Lease, key: String) = JSONObject().put("lease_id", lease.id).put("name", lease.name)
        .put("size_bytes", lease.size).put("version", lease.version).put("idempotency_key", key)
        .put("reference", lease.reference != null).toString()

    private fun fileItem(name: String, bytes: ByteArray?, reference: String?, size: Long, key: String?, origin: String) =
        Item(store.newId("h"), "file", null, null, name, mimeOf(name), bytes, reference, size, key, origin, System.currentTimeMillis())

    fun commitContent(token: CancelToken?, requestJson: String): String {
        token?.check()
        val request = JSONObject(requestJson)
        return synchronized(store) {
            val lease = store.leases[request.getString("lease_id")] ?: throw EngineError("not_found", "unknown lease")
            submit(request.optJSONArray("device_ids")) {
                store.add(fileItem(lease.name, lease.bytes, lease.reference, lease.size, request.optString("request_id"), "local"))
            }
        }
    }

    fun releaseContent(leaseId: String) {
        synchronized(store) { store.leases.remove(leaseId) }
    }

    fun resendHistoryItem(token: CancelToken?, requestJson: String): String {
        token?.check()
        val request = JSONObject(requestJson)
        return synchronized(store) { submit(request.optJSONArray("device_ids")) { find(request.getString("history_id")) } }
    }

    fun commitSharedItem(path: String, deviceIdsJson: String): String {
        val file = File(path)
        if (!file.isFile) throw EngineError("not_found", "shared item is missing")
        return synchronized(store) {
            submit(JSONArray(deviceIdsJson)) { store.add(fileItem(file.name, file.readBytes(), null, file.length(), null, "share")) }
        }
    }

    /** The device ids are checked before [item] is taken, so a refused submission adds nothing. */
    private fun submit(deviceIds: JSONArray?, item: () -> Item): String {
        val targets = (0 until (deviceIds?.length() ?: 0)).map { deviceIds!!.getString(it) }
        targets.firstOrNull { it !in store.devices }?.let { throw EngineError("not_found", "unknown device $it") }
        val item = item()
        store.sentBytes += item.sizeBytes * targets.size
        store.submissions++
        return JSONObject().put("submission_id", store.newId("sub")).put("history_id", item.id)
            .put("device_ids", JSONArray(targets)).put("state", if (targets.isEmpty()) "stored" else "queued").toString()
    }

    fun listHistory(requestJson: String): String = synchronized(store) {
        val request = JSONObject(requestJson)
        val all = store.items.values.reversed()
        val page = all.drop(request.optInt("offset", 0)).take(request.optInt("limit", 50))
        JSONObject().put("items", JSONArray(page.map { it.json() })).put("total", all.size).toString()
    }

    fun searchHistory(token: CancelToken?, requestJson: String): String {
        token?.check()
        val request = JSONObject(requestJson)
        return JSONObject().put("items", JSONArray(matches(request.optString("query")).take(request.optInt("limit", 50)).map { it.json() })).toString()
    }

    fun countHistorySearches(token: CancelToken?, requestJson: String): String {
        token?.check()
        return JSONObject().put("count", matches(JSONObject(requestJson).optString("query")).size).toString()
    }

    private fun matches(query: String) = synchronized(store) {
        store.items.values.reversed().filter { item ->
            listOfNotNull(item.text, item.name).any { it.contains(query, ignoreCase = true) } || query in item.tags
        }
    }

    fun getHistoryItem(historyId: String): String = synchronized(store) { find(historyId).json().toString() }

    fun readHistoryTextPreview(historyId: String, limit: Long): String = synchronized(store) {
        val text = find(historyId).text ?: throw EngineError("invalid_argument", "history item has no text")
        JSONObject().put("text", text.take(limit.toInt())).put("truncated", text.length > limit).toString()
    }

    fun readHistoryFullText(historyId: String, limit: Long): String = synchronized(store) {
        val text = find(historyId).text ?: throw EngineError("invalid_argument", "history item has no text")
        if (text.length > limit) throw EngineError("too_large", "text exceeds the limit")
        JSONObject().put("text", text).toString()
    }

    fun historyFileMetadata(historyId: String): String = synchronized(store) {
        val item = find(historyId)
        if (item.kind != "file") throw EngineError("invalid_argument", "history item is not a file")
        JSONObject().put("id", item.id).put("name", item.name).put("mime", item.mime)
            .put("size_bytes", item.sizeBytes).put("reference", item.reference != null).toString()
    }

    fun listHistoryFolder(historyId: String, limit: Long): String = synchronized(store) {
        val folder = find(historyId).reference?.let { android.net.Uri.parse(it).path }?.let(::File)
        if (folder == null || !folder.isDirectory) throw EngineError("invalid_argument", "history item is not a folder")
        val entries = folder.listFiles().orEmpty().sortedBy { it.name }.take(limit.toInt())
        JSONObject().put("entries", JSONArray(entries.map { JSONObject().put("name", it.name).put("size_bytes", it.length()).put("folder", it.isDirectory) })).toString()
    }

    fun listHistoryTags(): String = synchronized(store) {
        JSONObject().put("tags", JSONArray(store.items.values.flatMap { it.tags }.toSortedSet().toList())).toString()
    }

    fun updateHistoryItem(requestJson: String): String = synchronized(store) {
        val request = JSONObject(requestJson)
        val item = find(request.getString("id"))
        checkRevision(item, request.optString("expected_revision", item.revision.toString()))
        if (request.has("pinned")) item.pinned = request.getBoolean("pinned")
        request.optJSONArray("tags")?.let { tags -> item.tags.clear(); (0 until tags.length()).forEach { item.tags += tags.getString(it) } }
        if (request.has("text") && item.kind == "text") item.text = request.getString("text")
        item.revision++
        store.emit(JSONObject().put("type", "history.updated").put("history_id", item.id))
        item.json().toString()
    }

    fun deleteHistoryItem(historyId: String, expectedRevision: String) {
        synchronized(store) {
            checkRevision(find(historyId), expectedRevision)
            store.items.remove(historyId)
            store.emit(JSONObject().put("type", "history.deleted").put("history_id", historyId))
        }
    }

    private fun checkRevision(item: Item, expected: String) {
        if (expected != item.revision.toString()) throw EngineError("conflict", "history item changed (revision ${item.revision})")
    }

    private fun find(historyId: String): Item = store.items[historyId] ?: throw EngineError("not_found", "no history item $historyId")

    /** Writes the item's content into a fresh directory: {directory, files:[{path, name, mime}]}. */
    fun stageHistoryExport(historyId: String, includeHtml: Boolean): String {
        val item = synchronized(store) { find(historyId) }
        val directory = File(dataDir, "exports/" + UUID.randomUUID()).apply { mkdirs() }
        val files = JSONArray()
        fun write(name: String, mime: String, bytes: ByteArray) {
            val file = File(directory, name).apply { writeBytes(bytes) }
            files.put(JSONObject().put("path", file.absolutePath).put("name", name).put("mime", mime))
        }
        if (item.kind == "text") {
            write("${item.id}.txt", "text/plain", item.text.orEmpty().toByteArray())
            if (includeHtml && !item.html.isNullOrEmpty()) write("${item.id}.html", "text/html", item.html!!.toByteArray())
        } else {
            write(item.name ?: item.id, item.mime ?: "application/octet-stream", contentOf(item))
        }
        return JSONObject().put("directory", directory.absolutePath).put("files", files).toString()
    }

    private fun contentOf(item: Item): ByteArray = item.bytes ?: item.reference?.let { reference ->
        val resolver = descriptorResolver ?: throw EngineError("unavailable", "no descriptor resolver")
        val descriptor = android.os.ParcelFileDescriptor.adoptFd(resolver.openFileDescriptor(reference).toInt())
        android.os.ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { it.readBytes() }
    } ?: ByteArray(0)

    fun exportHistoryImagePreviewWithEncoder(historyId: String, encoder: ImagePreviewEncoder): String {
        val item = synchronized(store) { find(historyId) }
        if (item.mime?.startsWith("image/") != true) throw EngineError("invalid_argument", "history item is not an image")
        val previews = File(dataDir, "previews").apply { mkdirs() }
        val source = File.createTempFile("source-", "." + (item.name ?: "").substringAfterLast('.', "img"), previews)
        try {
            source.writeBytes(contentOf(item))
            val destination = File(previews, "${item.id}.png")
            encoder.encodeImagePreview(source.absolutePath, destination.absolutePath, PREVIEW_MAX_SIZE)
            return JSONObject().put("path", destination.absolutePath).put("mime", "image/png").toString()
        } finally {
            source.delete()
        }
    }

    fun reconcileHistoryPreviews() {
        val ids = synchronized(store) { store.items.keys.toSet() }
        File(dataDir, "previews").listFiles()?.filter { it.nameWithoutExtension !in ids }?.forEach { it.delete() }
    }

    fun clearHistoryPreviews() {
        File(dataDir, "previews").deleteRecursively()
    }

    // ---- received items and actions ----

    fun deliverFromPeer(deviceId: String, text: String): String = synchronized(store) {
        val item = store.addText(text, "", null, origin = deviceId)
        val receipt = JSONObject().put("receipt_id", store.newId("rcv")).put("history_id", item.id)
            .put("device_id", deviceId).put("received_at_ms", System.currentTimeMillis())
        store.received[receipt.getString("receipt_id")] = receipt
        store.emit(JSONObject(receipt.toString()).put("type", "received"))
        receipt.toString()
    }

    fun listReceived(): String = synchronized(store) { JSONObject().put("items", JSONArray(store.received.values.toList())).toString() }

    fun dismissReceived(receiptId: String) {
        synchronized(store) { store.received.remove(receiptId) ?: throw EngineError("not_found", "no received item $receiptId") }
    }

    fun listActions(): String = JSONObject().put("actions", JSONArray(ACTIONS)).toString()

    fun runAction(token: CancelToken?, requestJson: String): String {
        token?.check()
        val action = JSONObject(requestJson).getString("action")
        return synchronized(store) {
            val result = when (action) {
                "clear_history" -> store.items.values.filter { !it.pinned }.map { it.id }.onEach { store.items.remove(it) }.size
                "dismiss_received" -> store.received.size.also { store.received.clear() }
                else -> throw EngineError("invalid_argument", "unknown action $action")
            }
            val operation = JSONObject().put("operation_id", store.newId("op")).put("action", action).put("state", "completed").put("affected", result)
            store.operations[operation.getString("operation_id")] = operation
            operation.toString()
        }
    }

    fun getOperation(operationId: String): String = synchronized(store) {
        (store.operations[operationId] ?: throw EngineError("not_found", "no operation $operationId")).toString()
    }

    // ---- pairing ----

    fun createPairingCode(token: CancelToken?): String = synchronized(store) {
        token?.check()
        val code = JSONObject().put("code", (100000..999999).random().toString()).put("expires_at_ms", System.currentTimeMillis() + 600_000)
        store.pairingCode = code
        code.toString()
    }

    fun getPairingCode(): String = synchronized(store) {
        (store.pairingCode?.takeIf { it.getLong("expires_at_ms") > System.currentTimeMillis() } ?: JSONObject().put("code", JSONObject.NULL)).toString()
    }

    fun cancelPairingCode() = synchronized(store) { store.pairingCode = null }

    fun exportPairingTicket(token: CancelToken?): String {
        token?.check()
        val ticket = JSONObject().put("device_id", store.deviceId).put("name", profile).toString()
        return JSONObject().put("ticket", java.util.Base64.getEncoder().encodeToString(ticket.toByteArray())).toString()
    }

    fun joinByTicket(token: CancelToken?, requestJson: String): String {
        token?.check()
        val ticket = runCatching { JSONObject(String(java.util.Base64.getDecoder().decode(JSONObject(requestJson).getString("ticket")))) }
            .getOrElse { throw EngineError("invalid_argument", "invalid pairing ticket") }
        return addCandidate(ticket.getString("device_id"), ticket.optString("name", "Device"))
    }

    fun joinByCode(token: CancelToken?, requestJson: String): String {
        token?.check()
        val code = JSONObject(requestJson).getString("code")
        if (!Regex("\\d{6}").matches(code)) throw EngineError("invalid_argument", "pairing codes have six digits")
        return addCandidate("peer-$code", JSONObject(requestJson).optString("name", "Device $code"))
    }

    private fun addCandidate(deviceId: String, name: String): String = synchronized(store) {
        val candidate = JSONObject().put("device_id", deviceId).put("name", name).put("state", "discovered").put("ignored", false)
        store.candidates[deviceId] = candidate
        store.emit(JSONObject().put("type", "pairing.candidate").put("device_id", deviceId))
        candidate.toString()
    }

    fun listCandidates(): String = synchronized(store) {
        JSONObject().put("candidates", JSONArray(store.candidates.values.filter { !it.getBoolean("ignored") })).toString()
    }

    fun ignoreCandidate(deviceId: String, ignored: Boolean) {
        synchronized(store) { candidate(deviceId).put("ignored", ignored) }
    }

    fun pairCandidate(requestJson: String): String = synchronized(store) {
        candidate(JSONObject(requestJson).getString("device_id")).put("state", "pending_approval").toString()
    }

    fun approveDevice(requestJson: String): String = synchronized(store) {
        val deviceId = JSONObject(requestJson).getString("device_id")
        val candidate = candidate(deviceId)
        if (candidate.getString("state") != "pending_approval") throw EngineError("invalid_state", "device is not waiting for approval")
        store.candidates.remove(deviceId)
        val device = JSONObject().put("device_id", deviceId).put("name", candidate.getString("name")).put("paired_at_ms", System.currentTimeMillis())
        store.devices[deviceId] = device
        store.emit(JSONObject().put("type", "pairing.paired").put("device_id", deviceId))
        device.toString()
    }

    private fun candidate(deviceId: String) = store.candidates[deviceId] ?: throw EngineError("not_found", "no candidate $deviceId")

    fun listDevices(): String = synchronized(store) { JSONObject().put("devices", JSONArray(store.devices.values.toList())).toString() }

    fun renameDevice(requestJson: String): String = synchronized(store) {
        val request = JSONObject(requestJson)
        val device = store.devices[request.getString("device_id")] ?: throw EngineError("not_found", "no device")
        device.put("name", request.getString("name")).toString()
    }

    fun unpairDevice(deviceId: String, flags: Long) {
        synchronized(store) {
            store.devices.remove(deviceId) ?: throw EngineError("not_found", "no device $deviceId")
            store.emit(JSONObject().put("type", "pairing.unpaired").put("device_id", deviceId).put("flags", flags))
        }
    }

    // ---- cloud relay and diagnostics ----

    fun ensureCloudRelay(): String = synchronized(store) {
        if (store.accountDeleted) throw EngineError("invalid_state", "cloud account was deleted")
        store.relay = "connected"
        getCloudStatus()
    }

    fun refreshRelay() {
        synchronized(store) { if (store.relay == "connected") store.emit(JSONObject().put("type", "relay.refreshed")) }
    }

    fun getCloudStatus(): String = synchronized(store) {
        JSONObject().put("relay", store.relay).put("account_deleted", store.accountDeleted).put("paired_devices", store.devices.size).toString()
    }

    fun getCloudRelayUsage(): String = synchronized(store) {
        JSONObject().put("sent_bytes", store.sentBytes).put("submissions", store.submissions).toString()
    }

    fun logoutCloud(): String = synchronized(store) {
        store.relay = "disconnected"
        getCloudStatus()
    }

    fun deleteCloudAccount(): String = synchronized(store) {
        store.accountDeleted = true
        store.relay = "disconnected"
        getCloudStatus()
    }

    fun recordException(payloadJson: String) {
        synchronized(store) { store.exceptions += JSONObject(payloadJson).toString() }
    }

    fun exportRecentDiagnosticLogs(): String = synchronized(store) {
        JSONObject().put("entries", JSONArray(store.exceptions.map(::JSONObject))).toString()
    }

    /** Writes a zip of the request's metadata and the recorded exceptions into a fresh directory. */
    fun exportDiagnosticArchive(metaJson: String): String {
        val logs = synchronized(store) { store.exceptions.toList() }
        val directory = File(dataDir, "diagnostics/" + UUID.randomUUID()).apply { mkdirs() }
        val name = "prinenor-diagnostics-${System.currentTimeMillis()}.zip"
        val archive = File(directory, name)
        ZipOutputStream(archive.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("meta.json"))
            zip.write(JSONObject(metaJson).put("device_id", store.deviceId).toString().toByteArray())
            if (logs.isNotEmpty()) {
                zip.putNextEntry(ZipEntry("logs/exceptions.jsonl"))
                zip.write(logs.joinToString("\n").toByteArray())
            }
        }
        return JSONObject().put("directory", directory.absolutePath).put("path", archive.absolutePath)
            .put("file_name", name).put("mime", "application/zip").put("size_bytes", archive.length())
            .put("log_file_count", if (logs.isEmpty()) 0 else 1)
            .put("warnings", JSONArray(if (logs.isEmpty()) listOf("no recent logs") else emptyList())).toString()
    }

    // ---- cross-device peers, entries and cloud devices ----

    fun readLatestClipboard(): String = synchronized(store) {
        JSONObject().put("entry", store.items.values.lastOrNull { it.kind == "text" }?.json() ?: JSONObject.NULL).toString()
    }

    fun writeEncryptedClipboard(encryptedLocalContentJson: String, payload: String, targetEntryId: String, clientTicketId: String?): String = synchronized(store) {
        val envelope = JSONObject(encryptedLocalContentJson)
        val item = store.addText(payload, "", clientTicketId, origin = envelope.optString("origin", "local"))
        JSONObject().put("entry_id", item.id).put("target_entry_id", targetEntryId).put("ticket_id", clientTicketId ?: JSONObject.NULL).toString()
    }

    fun generateTransferToken(): String {
        val token = JSONObject().put("device_id", store.deviceId).put("name", deviceName()).put("expires_at_ms", System.currentTimeMillis() + 600_000)
        return JSONObject().put("token", java.util.Base64.getEncoder().encodeToString(token.toString().toByteArray())).toString()
    }

    /** The device name given at initialize, kept in the settings. */
    private fun deviceName() = synchronized(store) { store.settings.optJSONObject("device")?.optString("name").orEmpty() }

    fun connectPeer(transferToken: String): String = synchronized(store) {
        val token = runCatching { JSONObject(String(java.util.Base64.getDecoder().decode(transferToken))) }
            .getOrElse { throw EngineError("invalid_argument", "invalid transfer token") }
        if (token.getLong("expires_at_ms") < System.currentTimeMillis()) throw EngineError("expired", "transfer token expired")
        val device = JSONObject().put("device_id", token.getString("device_id")).put("name", token.getString("name")).put("paired_at_ms", System.currentTimeMillis())
        store.devices[device.getString("device_id")] = device
        store.emit(JSONObject().put("type", "pairing.paired").put("device_id", device.getString("device_id")))
        JSONObject().put("peer", device).toString()
    }

    fun openQrScanner(): String = JSONObject().put("session_id", store.newId("scan")).put("expects", "transfer_token").toString()

    fun listPeers(): String = synchronized(store) {
        JSONObject().put("peers", JSONArray(store.devices.values.toList())).put("candidates", JSONArray(store.candidates.values.toList())).toString()
    }

    fun getPeerStatuses(): String = synchronized(store) {
        JSONObject().put("peers", JSONArray(store.devices.values.map {
            JSONObject().put("device_id", it.getString("device_id")).put("reachable", store.relay == "connected")
        })).toString()
    }

    fun getSyncSettings(): String = synchronized(store) { store.settings.getJSONObject("sync").toString() }

    fun saveSyncSettings(settingsJson: String): String = synchronized(store) {
        merge(store.settings.getJSONObject("sync"), JSONObject(settingsJson))
        store.settings.getJSONObject("sync").toString()
    }

    fun fetchEntries(fromMs: Long?, toMs: Long?, limit: Long, offset: Long): String = synchronized(store) {
        val matching = store.items.values.reversed().filter { (fromMs == null || it.createdAtMs >= fromMs) && (toMs == null || it.createdAtMs <= toMs) }
        JSONObject().put("entries", JSONArray(matching.drop(offset.toInt()).take(limit.toInt()).map { it.json() })).put("total", matching.size).toString()
    }

    fun deleteEntry(entryId: String): String = synchronized(store) {
        store.items.remove(entryId) ?: throw EngineError("not_found", "no entry $entryId")
        store.emit(JSONObject().put("type", "history.deleted").put("history_id", entryId))
        JSONObject().put("deleted", entryId).toString()
    }

    fun fetchEntryResource(resourceJson: String): String {
        val entryId = JSONObject(resourceJson).getString("entry_id")
        val item = synchronized(store) { find(entryId) }
        if (item.kind == "text") return JSONObject().put("entry_id", entryId).put("text", item.text).toString()
        val file = JSONObject(stageHistoryExport(entryId, false)).getJSONArray("files").getJSONObject(0)
        return file.put("entry_id", entryId).toString()
    }

    fun getDeviceConnectionInfo(): String = synchronized(store) {
        JSONObject().put("device_id", store.deviceId).put("name", deviceName()).put("public_key", sha256(store.deviceSecret + ":public"))
            .put("relay", store.relay).toString()
    }

    fun savePairedDevice(deviceId: String, deviceName: String, publicKey: String): String = synchronized(store) {
        val device = JSONObject().put("device_id", deviceId).put("name", deviceName).put("public_key", publicKey)
        store.cloudDevices[deviceId] = device
        device.toString()
    }

    fun listPairedDevices(): String = synchronized(store) { JSONObject().put("devices", JSONArray(store.cloudDevices.values.toList())).toString() }

    private fun cloudDevice(deviceId: String) = store.cloudDevices[deviceId] ?: throw EngineError("not_found", "no paired device $deviceId")

    fun removePairedDevice(deviceId: String): String = synchronized(store) {
        cloudDevice(deviceId)
        store.cloudDevices.remove(deviceId)
        JSONObject().put("removed", deviceId).toString()
    }

    fun updateDevicePubkey(deviceId: String, publicKey: String): String = synchronized(store) { cloudDevice(deviceId).put("public_key", publicKey).toString() }

    fun renamePairedDevice(deviceId: String, name: String): String = synchronized(store) { cloudDevice(deviceId).put("name", name).toString() }

    fun deriveExtensionSecret(leasePassword: String): String {
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(javax.crypto.spec.SecretKeySpec(store.deviceSecret.toByteArray(), "HmacSHA256"))
        return JSONObject().put("secret", mac.doFinal(leasePassword.toByteArray()).joinToString("") { "%02x".format(it) }).toString()
    }

    fun activateStartupEntry(entryId: String, contentKind: String, dateKey: String?): String = synchronized(store) {
        val entry = JSONObject().put("entry_id", entryId).put("content_kind", contentKind).put("date_key", dateKey ?: JSONObject.NULL)
        store.startupEntry = entry
        entry.toString()
    }

    fun clearStartupEntryActivation(entryId: String): String = synchronized(store) {
        val cleared = store.startupEntry?.getString("entry_id") == entryId
        if (cleared) store.startupEntry = null
        JSONObject().put("cleared", cleared).toString()
    }

    fun readStartupEntryRequiredAction(): String = synchronized(store) {
        val entry = store.startupEntry
        JSONObject().put("required_action", if (entry == null) "none" else "open_entry").put("entry", entry ?: JSONObject.NULL).toString()
    }

    private fun sha256(text: String) = java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun close() = setEventSink(null)

    private companion object {
        const val PREVIEW_MAX_SIZE = 512L
        val ACTIONS = listOf("clear_history", "dismiss_received")

        fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "txt" -> "text/plain"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
}
