/*
 * Exports a diagnostics archive: it gathers app and OS details into a JSON request and has the
 * engine bridge build an archive. In mode "save" it hands the staged file to a document picker;
 * otherwise it shares the file through a chooser intent using a FileProvider URI. Any failure
 * deletes the staged directory once it is known and fails the promise with a coded error.
 */
package app.prinenor.engine

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import app.prinenor.engine.EngineModule.ExportFile
import app.prinenor.engine.EngineModule.StagedExport
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import expo.modules.kotlin.Promise

internal fun EngineModule.exportDiagnostics(mode: String, promise: Promise) {
    // Only set once the archive description has been fully read; cleaned up on later failures.
    var stagedDirectory: File? = null
    try {
        val bridge = getEngineBridge()
        val reactContext = getReactContext()
        // A failed package lookup yields null, so the version fields fall back to empty strings
        // instead of aborting the export.
        val packageInfo = runCatching {
            // API 33 and later take the PackageInfoFlags overload, and older versions use the
            // int-flag form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.packageManager.getPackageInfo(
                    reactContext.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            }
        }.getOrNull()
        val request = JSONObject()
            .put("app_version", packageInfo?.versionName.orEmpty())
            .put("app_build", packageInfo?.let { it.longVersionCode.toString() }.orEmpty())
            .put("bundle_id", reactContext.packageName)
            .put("platform", "android")
            .put("os_version", Build.VERSION.RELEASE.orEmpty())
            .toString()
        // The bridge replies with JSON. directory, path and file_name are required, and getString
        // throws if any is missing, which happens before stagedDirectory is set.
        val archive = JSONObject(bridge.exportDiagnosticArchive(request))
        val directory = File(archive.getString("directory"))
        val file = File(archive.getString("path"))
        val fileName = archive.getString("file_name")
        // Optional fields have defaults: mime falls back to application/zip, size and log count to
        // 0, and warnings to an empty array.
        val mime = archive.optString("mime", "application/zip")
        val sizeBytes = archive.optLong("size_bytes", 0)
        val logFileCount = archive.optInt("log_file_count", 0)
        val warnings = archive.optJSONArray("warnings") ?: JSONArray()
        stagedDirectory = directory
        val exportFile = ExportFile(file, fileName, mime)
        val staged = StagedExport(directory, listOf(exportFile))
        val resultBuilder = SaveResultFormatter(
            fileName,
            sizeBytes,
            logFileCount,
            warnings,
        )
        // In save mode the staged export, promise and builder go to postDocumentPicker, and this
        // function returns without settling the promise itself.
        if (mode == "save") {
            postDocumentPicker(staged, promise, resultBuilder)
            return
        }
        // The authority is the package name plus .unic.fileprovider; getUriForFile throws if no
        // FileProvider with that authority covers the file.
        val uri = FileProvider.getUriForFile(
            reactContext,
            reactContext.packageName + ".unic.fileprovider",
            file,
        )
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName)
            clipData = ClipData.newRawUri("Unic", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is posted to the main thread and the promise resolves with saved true at
        // once, without waiting for the share; the staged directory is not deleted on this path.
        runOnMainThread(ShareIntentTask(this, sendIntent))
        promise.resolve(resultBuilder(true))
    } catch (error: Exception) {
        stagedDirectory?.deleteRecursively()
        promise.reject(
            if (error is CodedException) {
                error
            } else {
                wrapEngineError(error)
            },
        )
    }
}
