/*
 * Checks a release feed for an update and downloads, verifies, caches and installs the APK.
 * `fetchManifest` and `downloadApk` both clear the shared `cancelled` flag and then open their
 * request through `openFollowingRedirects`. That method records each connection in
 * `activeConnection`, so `cancel()` from another thread can set the flag and close the socket
 * mid-read. Each call's `finally` releases only its own connection. Downloaded APKs live in
 * per-version folders under the cache directory, which `deleteStaleFiles` prunes down to a single
 * version key.
 */
package app.prinenor.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app updater client. Fetches the channel manifest and the APK from the
 * release feed, checks the APK's SHA-256 when one is expected, and hands the
 * APK to the Android package installer.
 */
class AppUpdater {
    /**
     * Shared by every network call. Each `fetchManifest` or `downloadApk` resets it to false at
     * its start, so a `cancel()` made before a call begins has no effect on that call.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Holds the connection currently in flight so `cancel()` can close it. It is null when nothing
     * is open.
     */
    private val activeConnection = AtomicReference<HttpURLConnection?>(null)

    /**
     * The flag is set before disconnecting. A read that fails because the socket was closed can
     * then be told apart from a real network error.
     */
    fun cancel() {
        cancelled.set(true)
        runCatching { activeConnection.getAndSet(null)?.disconnect() }
    }

    /**
     * Returns a JSON string with `found`, `channel` and `supported_abis`, plus the parsed
     * `manifest` when found. An HTTP 404 yields `found=false` instead of an exception.
     */
    fun fetchManifest(channel: String, baseUrl: String?, fromVersion: String?): String {
        require(channel == CHANNEL_ALPHA || channel == CHANNEL_STABLE) { "unsupported update channel: $channel" }
        val base = resolveBaseUrl(baseUrl)
        // Non-null only when the base uses http, which `resolveBaseUrl` permits just for loopback
        // hosts. It lets `isAllowedUrl` accept plain-http hops to that same host and port.
        val httpBase = base.takeIf { it.startsWith("http://") }
        cancelled.set(false)
        // `fromVersion` is sent only if it matches `versionPattern`. For example, "1.2.3-build.45"
        // becomes "?from=1.2.3-build.45". Any other value, or null, sends no query.
        val query = fromVersion?.takeIf { versionPattern.matches(it) }?.let { "?from=$it" }.orEmpty()
        val connection = openFollowingRedirects(
            "$base/$MANIFEST_PATH_PREFIX/$channel.json$query",
            accept = "application/json",
            httpBase = httpBase,
        )
        try {
            val status = connection.responseCode
            // The device ABI list is included in both the found and not-found replies.
            val abis = JSONArray().apply { Build.SUPPORTED_ABIS.forEach { put(it) } }
            if (status == 404) {
                return JSONObject()
                    .put("found", false)
                    .put("channel", channel)
                    .put("supported_abis", abis)
                    .toString()
            }
            // Redirect statuses never reach here because `openFollowingRedirects` follows them.
            // Any other non-2xx status, including 304, is an error.
            if (status !in 200..299) throw IOException("update feed returned HTTP $status")
            val body = connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8 * 1024)
                var total = 0
                while (true) {
                    val n = stream.read(buf)
                    if (n <= 0) break
                    total += n
                    // The running total is checked before writing, so the limit is enforced even
                    // when the server sends no Content-Length. One byte over 1 MiB aborts the
                    // read.
                    if (total > MAX_MANIFEST_BYTES) throw IOException("update manifest exceeds size limit")
                    out.write(buf, 0, n)
                }
                out.toString(Charsets.UTF_8.name())
            }
            val manifest = JSONObject(body)
            return JSONObject()
                .put("found", true)
                .put("channel", channel)
                .put("manifest", manifest)
                .put("supported_abis", abis)
                .toString()
        } finally {
            // Uses `compareAndSet` so that only this call's connection is cleared, never one
            // opened later by another call.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    fun downloadApk(
        context: Context,
        activity: Activity?,
        url: String,
        filename: String,
        expectedSha256: String?,
        versionKey: String,
        baseUrl: String?,
        onProgress: (Double, Long, Long) -> Unit,
    ): String {
        // Both names must be made only of letters, digits, '.', '_' and '-'. The filename must
        // also end in ".apk".
        require(apkFilenamePattern.matches(filename)) { "unsafe APK filename" }
        require(safeNamePattern.matches(versionKey)) { "unsafe update version key" }
        // Normalises the digest, so " AB12… " becomes "ab12…". A blank or null value becomes null,
        // which means no digest check.
        val expected = expectedSha256
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
        expected?.let {
            require(Regex("^[a-f0-9]{64}$").matches(it)) { "invalid expected SHA-256 digest" }
        }
        val base = resolveBaseUrl(baseUrl)
        val httpBase = base.takeIf { it.startsWith("http://") }
        cancelled.set(false)
        val dir = File(updatesDir(context), versionKey)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("failed to create update cache directory")
        val target = File(dir, filename)
        var cached = false
        // A cached file is reused only when an expected digest is given and the file's hash
        // matches it. Without an expected digest, any existing file is deleted and downloaded
        // again.
        if (target.isFile && target.length() > 0L) {
            val digestMatches = expected != null && runCatching { computeSha256(target) }.getOrNull() == expected
            if (digestMatches) cached = true else target.delete()
        }
        if (!cached) {
            // Data goes to a ".part" file. The final name appears only after the whole body has
            // been read and checked.
            val partial = File(dir, "$filename.part")
            if (partial.exists()) partial.delete()
            val connection = openFollowingRedirects(
                url,
                accept = "application/vnd.android.package-archive, */*",
                httpBase = httpBase,
            )
            try {
                val status = connection.responseCode
                if (status !in 200..299) throw IOException("APK download returned HTTP $status")
                // This is -1 when the server sends no length. In that case the early size check
                // passes and the per-chunk check in the loop enforces the cap.
                val total = connection.contentLengthLong
                // Refuse APKs larger than 512 MiB.
                if (total > MAX_APK_BYTES) throw IOException("APK exceeds maximum allowed size")
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastEmitMs = 0L
                var lastEmittedPercent = -1
                connection.inputStream.use { input ->
                    FileOutputStream(partial).use { output ->
                        val buf = ByteArray(32 * 1024)
                        while (true) {
                            if (cancelled.get()) throw UpdateDownloadCancelledException()
                            val n = input.read(buf)
                            if (n <= 0) break
                            downloaded += n
                            if (downloaded > MAX_APK_BYTES) throw IOException("APK exceeds maximum allowed size")
                            output.write(buf, 0, n)
                            digest.update(buf, 0, n)
                            val now = System.currentTimeMillis()
                            // Worked example: with total 2,000,000 bytes and 1,000,000 downloaded,
                            // the fraction is 0.5 and the percent is 50. When the length is
                            // unknown the fraction stays 0.0, so only the first chunk reports
                            // progress inside the loop.
                            val fraction = if (total > 0) (downloaded.toDouble() / total.toDouble()).coerceIn(0.0, 1.0) else 0.0
                            val percent = (fraction * 100.0).toInt()
                            // Report only when the whole percent changes, at most every 120 ms,
                            // except that 100% is always reported.
                            if (percent != lastEmittedPercent && (now - lastEmitMs >= 120 || percent >= 100)) {
                                onProgress(fraction, downloaded, total)
                                lastEmitMs = now
                                lastEmittedPercent = percent
                            }
                        }
                        output.flush()
                    }
                }
                // Catches a cancel that lands after the last successful read but before the file
                // is accepted.
                if (cancelled.get()) throw UpdateDownloadCancelledException()
                // Gives lowercase two-digit hex per byte, the same form as the normalised
                // `expected` and `computeSha256`.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (expected != null && actual != expected) {
                    partial.delete()
                    throw IOException("APK SHA-256 mismatch")
                }
                if (target.exists()) target.delete()
                // If the rename fails, the file is copied and the partial file is removed instead.
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                // Sends a final 100% report even if the loop never reached 100%. When the length
                // was unknown, `total` falls back to the bytes received.
                onProgress(1.0, downloaded, total.takeIf { it > 0 } ?: downloaded)
            } catch (err: Throwable) {
                partial.delete()
                if (cancelled.get()) throw UpdateDownloadCancelledException()
                throw err
            } finally {
                activeConnection.compareAndSet(connection, null)
                connection.disconnect()
            }
        }
        // The installer is launched for both cached and freshly downloaded files. Its status
        // string is passed back as `status`.
        val status = launchInstaller(context, activity, target)
        return JSONObject()
            .put("status", status)
            .put("cached", cached)
            .put("path", target.canonicalPath)
            .toString()
    }

    /** Remove every cached update entry except the one named [keepVersionKey]. */
    fun deleteStaleFiles(context: Context, keepVersionKey: String?) {
        val root = updatesDir(context)
        if (!root.exists() || !root.isDirectory) return
        // A null, blank or invalid key leaves `keep` null, and then every entry is deleted.
        val keep = keepVersionKey?.trim()?.takeIf { it.isNotEmpty() && safeNamePattern.matches(it) }
        root.listFiles()?.forEach { entry ->
            if (keep == null || entry.name != keep) {
                // Failures are swallowed one entry at a time, so one undeletable entry does not
                // stop the others.
                runCatching { entry.deleteRecursively() }
            }
        }
    }

    private fun resolveBaseUrl(requested: String?): String {
        val trimmed = requested?.trim()?.trimEnd('/')
        if (trimmed.isNullOrEmpty()) {
            return OFFICIAL_BASE_URL
        }
        // A malformed value makes the `URL` constructor throw.
        val uri = URL(trimmed)
        val isLoopback = uri.host == "127.0.0.1" || uri.host == "localhost" || uri.host == "10.0.2.2"
        require(uri.protocol == "https" || (uri.protocol == "http" && isLoopback)) {
            "unsupported update base URL"
        }
        return trimmed
    }

    /**
     * Runs `MAX_REDIRECTS + 1` = 6 attempts, so at most 5 redirects are followed before "too many
     * redirects". Every hop is checked against `isAllowedUrl`. A non-redirect status, including an
     * error, is returned for the caller to handle.
     */
    private fun openFollowingRedirects(start: String, accept: String?, httpBase: String?): HttpURLConnection {
        var current = start
        repeat(MAX_REDIRECTS + 1) {
            val url = URL(current)
            if (!isAllowedUrl(url, httpBase)) throw IOException("refused insecure update URL")
            val connection = url.openConnection() as HttpURLConnection
            // Automatic redirects are off so each hop's URL can be vetted here.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            accept?.let { connection.setRequestProperty("Accept", it) }
            // The connection is published before the flag is checked. A cancel that arrives after
            // this point can therefore reach the socket.
            activeConnection.set(connection)
            if (cancelled.get()) {
                connection.disconnect()
                throw UpdateDownloadCancelledException()
            }
            // A cancel while connecting closes the socket; it is reported as the cancel.
            val status = try { connection.responseCode } catch (e: Exception) { throw if (cancelled.get()) UpdateDownloadCancelledException() else e }
            if (status in intArrayOf(301, 302, 303, 307, 308)) {
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (location.isNullOrBlank()) throw IOException("redirect missing Location header")
                // A relative Location value is resolved against the URL that returned it.
                current = URL(url, location).toString()
                return@repeat
            }
            return connection
        }
        throw IOException("too many redirects")
    }

    private fun isAllowedUrl(url: URL, httpBase: String?): Boolean {
        if (url.protocol == "https") return true
        if (url.protocol == "http" && httpBase != null) {
            val base = URL(httpBase)
            return base.protocol == "http" && base.host == url.host && base.port == url.port
        }
        return false
    }

    /**
     * Streams the file in 32 KiB chunks rather than loading it whole.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(32 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns "needs_install_permission" after opening the unknown-sources settings screen. In
     * that case nothing is installed, and the call must be repeated once the permission is
     * granted.
     */
    private fun launchInstaller(context: Context, activity: Activity?, file: File): String {
        val host = activity ?: context
        val permitted = context.packageManager.canRequestPackageInstalls()
        if (!permitted) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`.
            if (activity == null) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            host.startActivity(settings)
            return "needs_install_permission"
        }
        // The authority is the package name plus a fixed suffix. The file must lie in a path that
        // this provider exposes.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.unic.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI without broad file access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
        return "installer_launched"
    }

    /**
     * Sits under `cacheDir`, so the system may remove cached APKs. When that happens `downloadApk`
     * simply downloads again.
     */
    private fun updatesDir(context: Context): File = File(File(context.cacheDir, "unic-cache"), "updates")

    companion object {
        private const val CHANNEL_ALPHA = "alpha"
        private const val CHANNEL_STABLE = "stable"
        private const val MANIFEST_PATH_PREFIX = "v1/android"
        private const val MAX_REDIRECTS = 5
        // 1,048,576 bytes.
        private const val MAX_MANIFEST_BYTES = 1024 * 1024
        // 536,870,912 bytes.
        private const val MAX_APK_BYTES = 512L * 1024L * 1024L
        private const val USER_AGENT = "PrineNor-Android"
        private const val OFFICIAL_BASE_URL = "https://release.example"
        private val apkFilenamePattern = Regex("^[A-Za-z0-9._-]+\\.apk$")
        private val safeNamePattern = Regex("^[A-Za-z0-9._-]+$")
        // Accepts values such as "10.0.3-build.7". The build number must not start with 0 and has
        // at most 9 digits.
        private val versionPattern = Regex("^[0-9]+\\.[0-9]+\\.[0-9]+-build\\.[1-9][0-9]{0,8}$")
    }
}
