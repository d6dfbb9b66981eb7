/*
 * Robolectric tests of the ClipboardEngineHost singleton, driven through the real clipboard
 * service, broadcasts, the engine it starts and Shizuku's grants flag. Each instance clears
 * FileProvider's static cache and registers a listener that records event JSON and completion
 * reasons. It then initializes the host on a fresh directory, with a focus callback that reads the
 * focused field, and waits for the engine thread. Teardown removes the listener, shuts the host
 * down and waits again. The tests cover capture of copies without the app's own writes, applying
 * received items, screen-state broadcasts, the background sync config and privileged clipboard
 * reads.
 */
package app.prinenor.engine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import shizuku.Shizuku

@RunWith(RobolectricTestRunner::class)
class ClipboardEngineHostTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = ClipboardEngineHost
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    private var focused = true
    private val events = mutableListOf<String>()
    private val listener = object : ResultListener {
        // Callbacks can arrive on other threads, so events is guarded by its own lock, and the
        // broadcast test reads it under the same lock.
        override fun onReceived(eventJSON: String) { synchronized(events) { events += eventJSON } }
        override fun onFailed(reason: String) {}
        override fun onCompleted(reason: String) { synchronized(events) { events += reason } }
    }

    init {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        host.addEventListener(context, listener)
        // nanoTime in the directory name gives each test its own engine storage, so history starts
        // empty.
        host.initialize(context, File(context.filesDir, "host-${System.nanoTime()}").path, "test", null, "Pixel", { focused })
        awaitEngineThread()
    }

    @After
    fun tearDown() {
        host.removeEventListener(listener)
        host.shutdown(context)
        awaitEngineThread()
    }

    /**
     * Blocks the test thread until an empty block has run on the engine dispatcher.
     */
    private fun awaitEngineThread() = kotlinx.coroutines.runBlocking(host.engineDispatcher()) { }

    /**
     * Polls every 10 ms for up to 5 seconds and runs main-looper tasks between checks, so
     * callbacks posted to the main thread are delivered. It throws IllegalStateException when the
     * deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Parses the engine's history list, requested with an empty JSON filter, into objects; the
     * tests treat the first one as the newest.
     */
    private fun history() = JSONObject(host.currentEngine()!!.listHistory("{}")).getJSONArray("items").let { items ->
        (0 until items.length()).map { items.getJSONObject(it) }
    }

    @Test
    fun clipboardChangesAreCapturedInForegroundAndBackgroundButNotOwnWrites() {
        host.enterForeground(context, { focused })
        clipboard.setPrimaryClip(ClipData.newHtmlText("l", "copied text", "<b>copied text</b>"))
        waitFor { history().any { it.optString("text") == "copied text" } }
        assertEquals("<b>copied text</b>", history().first().getString("html"))

        // The applied clip carries a write id the fingerprint can match, and markSelfAppliedText
        // registers the next text as the app's own. Neither is captured, so history stays at one
        // item.
        val written = JSONObject(host.applyHistoryToClipboard(context, history().first().getString("id")))
        assertTrue(ClipboardFingerprint.matchesWriteId(clipboard.primaryClip, written.getString("write_id")) != null)
        host.markSelfAppliedText("self applied")
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "self applied"))
        Thread.sleep(400)
        awaitEngineThread()
        assertEquals(1, history().size)
        // The applied write is known by its write id alone: the user's later copy of its text is taken.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1))
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "copied text"))
        host.captureBackground(context, host.currentEngine()!!, { true }, false)
        assertEquals(2, history().size)

        host.enterBackground(context)
        // Once in the background and unfocused, a clipboard change is not captured on its own;
        // only the explicit captureBackground calls below add items.
        focused = false
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "unseen in background"))
        Thread.sleep(400)
        awaitEngineThread()
        assertEquals(2, history().size)
        // A 2×2 PNG saved to the cache and shared through the FileProvider authority gives a
        // content URI the host can read. Its history item has kind file and the file's byte size.
        val image = File(context.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val uri = FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", image)
        clipboard.setPrimaryClip(ClipData("image", arrayOf("image/png"), ClipData.Item(uri)))
        host.captureBackground(context, host.currentEngine()!!, { true }, true)
        assertEquals("file", history().first().getString("kind"))
        assertEquals(image.length(), history().first().getLong("size_bytes"))
        // The same image copied again is one item, also where a clip change away forces the capture.
        clipboard.setPrimaryClip(ClipData("image", arrayOf("image/png"), ClipData.Item(uri)))
        host.captureBackground(context, host.currentEngine()!!, { true }, true)
        assertEquals(1, history().count { it.getString("kind") == "file" })
        // A file URI to a file that does not exist cannot be read, so the host records
        // capture_failed:unreadable as the last failure.
        clipboard.setPrimaryClip(ClipData("image", arrayOf("image/png"), ClipData.Item(Uri.fromFile(File(context.cacheDir, "gone.png")))))
        host.observeClipboard(context, host.currentEngine()!!)
        assertEquals("capture_failed:unreadable", JSONObject(host.getBackgroundSyncStatus(context)).getString("last_failure"))
    }

    @Test
    fun receivedItemsAreAppliedAutomaticallyWhenSetSo() {
        // With auto-apply on, an item from a peer reaches the clipboard with no further call. With
        // it off, applyReceivedToClipboard writes it back by receipt id, and afterwards the
        // receipt list is empty.
        host.setAutoApplyReceived(context, true)
        host.currentEngine()!!.deliverFromPeer("dev-peer", "from my laptop")
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text == "from my laptop" }
        val receipt = JSONObject(host.currentEngine()!!.listReceived()).getJSONArray("items").getJSONObject(0)
        host.setAutoApplyReceived(context, false)
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "other"))
        host.applyReceivedToClipboard(context, receipt.getString("receipt_id"), true)
        assertEquals("from my laptop", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(0, JSONObject(host.currentEngine()!!.listReceived()).getJSONArray("items").length())
    }

    @Test
    fun screenStateBroadcastsUpdateTheHostAndOthersSync() {
        // A cloud relay is set up first because the test waits for a relay.refreshed event after
        // ACTION_SCREEN_ON. Screen off sets the locked state, and user present clears it.
        host.currentEngine()!!.ensureCloudRelay()
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.isScreenLocked())
        context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(host.isScreenLocked())
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { synchronized(events) { events.any { it.contains("relay.refreshed") } } }
    }

    @Test
    fun backgroundSyncStartsFromTheBackgroundAndFollowsItsConfig() {
        // The config takes a partial JSON object, so later calls change only the keys they name,
        // and the returned status echoes exclude_from_recents.
        val status = JSONObject(host.updateBackgroundSyncConfig(context, """{"enabled":true,"temp_disabled":false,"exclude_from_recents":true}"""))
        assertTrue(status.getBoolean("ok") && status.getBoolean("exclude_from_recents"))
        host.enterBackground(context)
        awaitEngineThread()
        // The host starts the service after entering the background, not at once, so the test
        // polls for the start.
        waitFor { shadowOf(context).peekNextStartedService()?.action == BackgroundSyncService.ACTION_START }
        host.updateBackgroundSyncConfig(context, """{"temp_disabled":true}""")
        assertTrue(JSONObject(host.getBackgroundSyncStatus(context)).getBoolean("paused"))
        // Turning sync off and clearing the pause leaves the shared settings disabled for the next
        // test.
        host.updateBackgroundSyncConfig(context, """{"enabled":false,"temp_disabled":false}""")
    }

    @Test
    fun privilegedAccessOpensTheGuideWithoutShizukuAndReadsThroughItsUserService() {
        // Without the Shizuku package installed, the permission request fails, the guide opens
        // through ACTION_VIEW, and the background restriction stays unresolved.
        assertFalse(host.requestShizukuPermission(context))
        assertFalse(host.openShizukuAppOrGuide(context))
        assertEquals(Intent.ACTION_VIEW, shadowOf(context).nextStartedActivity.action)
        assertFalse(host.resolveBackgroundClipboardRestriction(context))
        // Once the package is installed and grants is set, the request succeeds and the host's
        // engine handle refers to the current engine.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        Shizuku.grants = true
        try {
            assertTrue(host.requestShizukuPermission(context))
            assertTrue(host.engineHandle()!!.engine === host.currentEngine())
            assertTrue(host.resolveBackgroundClipboardRestriction(context))
            focused = false
            clipboard.setPrimaryClip(ClipData.newPlainText("l", "read by the service"))
            // The focus callback returns false here, yet the text is still captured, read through
            // the user service.
            host.captureBackground(context, host.currentEngine()!!, { false }, false)
            assertEquals("read by the service", history().first().getString("text"))
            // The service's clip has no write id: the app's own writes are known by their stamp.
            host.applyHistoryToClipboard(context, history().first().getString("id"))
            host.captureBackground(context, host.currentEngine()!!, { false }, true)
            // A clip the module writes is stamped with a write id and registered with its
            // fingerprint, so the capture after it sees the app's own write and history stays at
            // one item.
            val clip = ClipData.newPlainText("l", "written by the module")
            host.markSelfAppliedText("written by the module", ClipboardFingerprint.withWriteId(clip), ClipboardFingerprint.fingerprint(clip))
            clipboard.setPrimaryClip(clip)
            host.captureBackground(context, host.currentEngine()!!, { false }, true)
            assertEquals(1, history().size)
        } finally {
            // grants is static, so it is reset in finally, and connectUserService(null) drops the
            // service so later tests run without it.
            Shizuku.grants = false
            host.connectUserService(null)
        }
    }
}
