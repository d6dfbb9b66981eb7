/*
 * Robolectric tests of AppUpdater against a local HttpServer on a free loopback port. The server
 * serves a release manifest, a 100,000-byte APK, a redirect to it, and a slow copy that waits on a
 * latch; every other path gets 404. The tests cover manifest lookup, download with SHA-256
 * checking and caching, refusal of wrong digests and unaccepted addresses, and cancelling
 * mid-request. The connected and release latches tie the slow path to the cancel test, and stop()
 * opens release so a handler thread cannot stay blocked after the test.
 */
package app.prinenor.engine

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * it % 251 gives byte values 0 to 250 that repeat, so index 251 is 0 again.
     */
    private val apk = ByteArray(100_000) { (it % 251).toByte() }
    private val connected = java.util.concurrent.CountDownLatch(1)
    private val release = java.util.concurrent.CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, body) = when (path) {
                "/v1/android/stable.json" -> 200 to """{"version":"1.2.3-build.4"}""".toByteArray()
                "/app.apk" -> 200 to apk
                "/slow.apk" -> 200 to apk.also { connected.countDown(); release.await() }
                "/moved.apk" -> {
                    exchange.responseHeaders.add("Location", "/app.apk")
                    302 to ByteArray(0)
                }
                else -> 404 to ByteArray(0)
            }
            // With HttpServer, -1 means no response body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val updater = AppUpdater()

    init {
        // FileProvider keeps path strategies in a static map, and clearing it stops one test's
        // application context from carrying over to the next.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        // With install permission denied, a finished download reports needs_install_permission.
        org.robolectric.Shadows.shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun stop() {
        release.countDown()
        server.stop(0)
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Every download uses version 1.2.3 and the name app.apk, so a second matching download finds
     * the saved file and reports cached.
     */
    private fun download(url: String, sha: String?, progress: MutableList<Double> = mutableListOf()) =
        JSONObject(updater.downloadApk(context, null, url, "app.apk", sha, "1.2.3", base) { fraction, _, _ -> progress += fraction })

    @Test
    fun manifestIsFoundOrReportedMissing() {
        val found = JSONObject(updater.fetchManifest("stable", "$base/", "1.2.2-build.9"))
        assertTrue(found.getBoolean("found"))
        assertEquals("1.2.3-build.4", found.getJSONObject("manifest").getString("version"))
        assertFalse(JSONObject(updater.fetchManifest("alpha", base, null)).getBoolean("found"))
    }

    @Test
    fun apkWithMatchingDigestIsSavedThroughRedirectsAndHandedOn() {
        val progress = mutableListOf<Double>()
        // The digest is passed in upper case and still matches, and the redirect from moved.apk is
        // followed to app.apk.
        val result = download("$base/moved.apk", sha256(apk).uppercase(), progress)
        assertEquals("needs_install_permission", result.getString("status"))
        assertFalse(result.getBoolean("cached"))
        assertTrue(File(result.getString("path")).readBytes().contentEquals(apk))
        assertEquals(1.0, progress.last(), 0.0)
        assertTrue(download("$base/app.apk", sha256(apk)).getBoolean("cached"))
    }

    @Test
    fun digestMismatchAndInsecureAddressesAreRefused() {
        // A wrong digest fails the download and leaves no .part file in the version's directory.
        expectFailure<IOException>("APK SHA-256 mismatch") { download("$base/app.apk", "0".repeat(64)) }
        assertFalse(File(context.cacheDir, "unic-cache/updates/1.2.3/app.apk.part").exists())
        // Plain http to localhost by name is refused on the same server that works through
        // 127.0.0.1.
        expectFailure<IOException>("refused insecure update URL") { download("http://localhost:${server.address.port}/app.apk", null) }
        expectFailure<IllegalArgumentException>("unsupported update base URL") { updater.fetchManifest("stable", "http://example.com", null) }
    }

    @Test
    fun aCancelWhileConnectingIsReportedAsTheCancelAndTheNextCheckRuns() {
        // Runs the download on another thread and keeps the exception it ends with, or null if it
        // finishes.
        val outcome = java.util.concurrent.FutureTask { runCatching { download("$base/slow.apk", null) }.exceptionOrNull() }
        Thread(outcome).start()
        connected.await()
        updater.cancel()
        // A cancel during the request must surface as UpdateDownloadCancelledException, and the
        // fetchManifest that follows must still succeed, so the cancel does not carry over.
        assertTrue(outcome.get() is UpdateDownloadCancelledException)
        release.countDown()
        assertTrue(JSONObject(updater.fetchManifest("stable", base, null)).getBoolean("found"))
    }

    private inline fun <reified T : Throwable> expectFailure(message: String, block: () -> Unit) {
        try {
            block()
            fail("no failure")
        } catch (e: Throwable) {
            // fail throws an AssertionError, which this catch also takes; the check then reports
            // it because it is not T.
            assertTrue("$e", e is T && e.message == message)
        }
    }
}
