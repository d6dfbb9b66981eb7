/*
 * Stand-in for the native engine's setup flow (gomobile package `mobile`; the product's native core
 * is not part of this project): it inspects a data source on disk, records the chosen one and the
 * legacy paths, and migrates a source's text files into the history of its data directory, reporting
 * progress and honouring the cancel token.
 */
package mobile

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MigrationSession internal constructor(private val store: Store, private val legacyDir: String) {
    private var phase = "idle"
    private var source: String? = null
    private var legacy: JSONObject? = null
    private var imported = 0

    val state: String
        @Synchronized get() = JSONObject()
            .put("phase", phase)
            .put("source", source ?: JSONObject.NULL)
            .put("legacy_dir", legacyDir)
            .put("legacy", legacy ?: JSONObject.NULL)
            .put("imported", imported)
            .toString()

    fun detectSource(path: String): String {
        val file = File(path)
        val result = JSONObject().put("path", path)
        return when {
            file.isDirectory -> result.put("kind", "v1_directory")
                .put("files", files(file).size)
                .put("requires_unlock", File(file, KEY_FILE).exists())
            file.isFile -> result.put("kind", "file").put("size_bytes", file.length()).put("requires_unlock", false)
            else -> result.put("kind", "none")
        }.toString()
    }

    @Synchronized
    fun selectSource(path: String): String {
        if (!File(path).exists()) throw EngineError("invalid_argument", "setup source does not exist")
        source = path
        phase = "source_selected"
        return state
    }

    @Synchronized
    fun configureLegacyMobile(legacyJson: String) {
        legacy = runCatching { JSONObject(legacyJson) }.getOrElse { JSONObject().put("path", legacyJson) }
    }

    @Synchronized
    fun beginLaterMigration() {
        phase = "deferred"
    }

    @Synchronized
    fun markComplete() {
        phase = "complete"
    }

    fun run(token: CancelToken, secret: ByteArray?, secretProvider: SecretProvider, progress: MigrationProgress): String {
        val root = File(synchronized(this) { source } ?: throw EngineError("invalid_state", "no setup source selected"))
        if (File(root, KEY_FILE).exists()) {
            val key = secret ?: secretProvider.readSecret("v1", "PrineNor v1 data")
            val expected = File(root, KEY_FILE).readText().trim()
            if (String(key, Charsets.UTF_8) != expected) throw EngineError("unauthenticated", "wrong passphrase")
        }
        val files = if (root.isDirectory) files(root) else listOf(root)
        synchronized(this) { phase = "migrating" }
        files.forEachIndexed { index, file ->
            token.check()
            if (file.extension == "txt") {
                store.addText(file.readText(), "", "migration:${file.absolutePath}", origin = "migration")
                synchronized(this) { imported++ }
            }
            progress.onProgress("importing", index + 1L, files.size.toLong())
        }
        synchronized(this) { phase = "migrated" }
        return JSONObject().put("state", "migrated").put("imported", imported)
            .put("files", JSONArray(files.map { it.name })).toString()
    }

    private fun files(root: File) = root.walkTopDown().filter { it.isFile && it.name != KEY_FILE }.sortedBy { it.path }.toList()

    private companion object {
        const val KEY_FILE = "unlock.key"
    }
}
