/*
 * Runs the module's JavaScript-facing helpers against a launched app and checks what reaches
 * JavaScript, Android and the files on disk. Each test goes through launch, which stores the
 * LaunchedApp so tearDown can close it and, by default, waits on the main thread until
 * ClipboardEngineHost reports an engine. Helpers are invoked by name: call returns the result
 * directly, json parses a String result, failure yields the error text, and start returns a slot
 * whose first element stays "pending" until the helper answers. Pickers, camera and activity
 * results are answered through answerPicker and Robolectric shadows, and those answers release the
 * pending slots.
 */
package app.prinenor.engine

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.util.ReflectionHelpers

/** The module's helpers (events, saves, setup, shares, submissions, updates), started the way the program starts them. */
@RunWith(RobolectricTestRunner::class)
class ModuleHelpersTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the app this test launched so tearDown can close it; it stays null if a test never
     * launches one.
     */
    private var app: LaunchedApp? = null

    init {
        // JUnit builds a new instance for each test, so this runs before every test and drops
        // FileProvider's cached path mappings, letting getUriForFile build them from the current
        // test's application.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun tearDown() {
        app?.close()
    }

    /**
     * With bindable false the engine wait is skipped, which lets a test issue calls before an
     * engine exists.
     */
    private fun launch(intent: Intent? = null, bindable: Boolean = true) = LaunchedApp(intent, bindable).also { launched ->
        app = launched
        if (bindable) awaitMain { ClipboardEngineHost.currentEngine() != null }
    }

    /**
     * The helper's result is cast to String, so a helper that returns anything else fails here
     * with a ClassCastException instead of a JSON error.
     */
    private fun LaunchedApp.json(function: String, vararg args: Any?) = JSONObject(call(function, *args) as String)

    /**
     * The authority must match the provider the app declares, and the file must sit under one of
     * its configured paths, or getUriForFile throws.
     */
    private fun uriOf(file: File) = FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", file)

    /**
     * Writes an 8 by 8 PNG into the cache directory and overwrites any earlier file with the same
     * name.
     */
    private fun png(name: String) = File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun engineEventsStatusSwitchesAndSettingsReachJavaScriptAndAndroid() {
        val app = launch()
        app.call("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        app.call("clipboardWrite", "x", "h-0")
        // Importing text straight into the engine should surface in JavaScript as an
        // onEngineEvent.
        ClipboardEngineHost.currentEngine()!!.importText("from the engine", "", "k")
        awaitMain { app.eventNames().contains("onEngineEvent") }
        // A failure followed by a completion from the result listener should produce both a resync
        // event and a background-sync state event.
        ClipboardEngineHost.resultListener()!!.onFailed("overflow")
        ClipboardEngineHost.resultListener()!!.onCompleted("service_started")
        awaitMain { app.eventNames().containsAll(listOf("onEngineResync", "onBackgroundSyncStateChanged")) }

        val task = ShadowAppTask.newInstance()
        // The shadow only reports app tasks after setAppTasks, so the exclude_from_recents setting
        // needs this task to act on.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        ClipboardEngineHost.updateBackgroundSyncConfig(context, """{"exclude_from_recents":true}""")
        assertTrue(app.json("getBackgroundSyncStatus").getBoolean("exclude_from_recents"))
        awaitMain { Shadow.extract<ShadowAppTask>(task).isExcludedFromRecents }
        app.call("setKeepScreenOn", true)
        awaitMain { app.activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertEquals(true, app.call("openAppSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).nextStartedActivity.action)
        assertEquals("disconnected", app.json("getCloudStatus").getString("relay"))

        // Pausing and resuming the activity should flip ClipboardEngineHost's foreground flag each
        // way.
        app.activity.pause()
        awaitMain { !ClipboardEngineHost.isForeground() }
        app.activity.resume()
        awaitMain { ClipboardEngineHost.isForeground() }
        app.call("setFrameMetricsScreen", "Settings")
        assertEquals("Settings", app.json("getFrameMetricsSnapshot").getString("active_screen"))
        // JSONObject.put changes and returns the same object, so each pass overwrites pct and
        // now_ms on a single reading.
        var reading = JSONObject().put("power_source", "battery").put("app_state", "active")
        // Twenty-one readings one minute apart take pct from 80.0 down to 78.0, a drop of 2 points
        // over 20 minutes, which is 6 points per hour at the last reading.
        for (minute in 0..20) {
            reading = reading.put("pct", 80.0 - minute * 0.1).put("now_ms", minute * 60_000L)
            val estimate = app.json("estimateDrainRate", reading.toString())
            if (minute == 20) assertEquals(6.0, estimate.getDouble("drain_rate"), 1e-6)
        }
    }

    @Test
    fun savesGoToTheGalleryOrAPickedDocumentAndDiagnosticsAreSavedOrShared() {
        val app = launch()
        // An image submission is copied synchronously, so call can check the true result at once.
        val entry = app.json("prepareSubmission", uriOf(png("photo.png")).toString(), "photo.png", "image/png", null, null)
            .getJSONObject("submission").getString("history_id")
        assertEquals(true, app.call("copyFilesToClipboard", """{"entry_id":"$entry"}""", false, false))

        val document = app.json("prepareSubmission", uriOf(File(context.cacheDir, "notes.txt").apply { writeText("notes") }).toString(), "notes.txt", "text/plain", null, null)
            .getJSONObject("submission").getString("history_id")
        // A text entry opens a create-document picker instead, so the result slot stays pending
        // until the picker is answered.
        val saved = app.start("copyFilesToClipboard", """{"entry_id":"$document"}""", false, false)
        val destination = File(context.cacheDir, "chosen.txt").apply { writeText("") }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, app.answerPicker(Activity.RESULT_OK, Intent().setData(uriOf(destination))).action)
        awaitMain { saved[0] != "pending" }
        assertEquals(true, saved[0])
        assertEquals("notes", destination.readText())
        // Cancelling the picker should resolve the same kind of save to false.
        val cancelled = app.start("copyFilesToClipboard", """{"entry_id":"$document"}""", false, false)
        app.answerPicker(Activity.RESULT_CANCELED, null)
        awaitMain { cancelled[0] == false }

        // The save mode of exportDiagnostics also waits on a picker and writes the archive into
        // the chosen document.
        val diagnostics = app.start("exportDiagnostics", "save")
        val archive = File(context.cacheDir, "diagnostics.zip").apply { writeText("") }
        app.answerPicker(Activity.RESULT_OK, Intent().setData(uriOf(archive)))
        awaitMain { diagnostics[0] != "pending" }
        assertTrue(JSONObject(diagnostics[0] as String).getBoolean("saved"))
        assertTrue(archive.length() > 0)
        // The share mode answers at once and then starts a chooser activity.
        assertTrue(JSONObject(app.call("exportDiagnostics", "share") as String).getBoolean("saved"))
        awaitMain { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun setupSourceBackupInfoMigrationAndTheDerpMapUrl() {
        val dataDir = File(context.filesDir, "launch-data")
        // The derp map URL is given with surrounding spaces and is expected back trimmed, and the
        // data directory extra should become the engine's data directory.
        val app = launch(Intent(Intent.ACTION_MAIN).putExtra("UNIC_TAILCAT_DERP_MAP_URL", " http://127.0.0.1:8443/derp.json ").putExtra("UNIC_MOBILE_DATA_DIR", dataDir.path))
        val source = File(context.cacheDir, "notes.txt").apply { writeText("an old note") }
        val state = app.json("selectSetupSource", uriOf(source).toString())
        assertEquals("source_selected", state.getString("phase"))
        assertEquals("http://127.0.0.1:8443/derp.json", state.getJSONObject("legacy").getString("derp_map_url"))
        // The migration should import exactly the one note from the selected source and report
        // progress to JavaScript.
        assertEquals(1, app.json("runSetupMigration", null).getInt("imported"))
        assertTrue(app.eventNames().contains("onMigrationProgress"))
        // The engine started in the launch's data directory, where the migration imported the note.
        assertEquals("an old note", app.json("fetchEntries", null, null, 10, 0).getJSONArray("entries").getJSONObject(0).getString("text"))

        val backup = File(context.cacheDir, "backup.json").apply { writeText("""{"version":1,"source":"v1","source_kind":"directory","requires_unlock":true}""") }
        assertTrue(app.json("resolveBackupInfo", uriOf(backup).toString()).getBoolean("requires_unlock"))
        // A version 2 document is rejected, because only version 1 backup directories pass.
        backup.writeText("""{"version":2}""")
        assertTrue(app.failure("resolveBackupInfo", uriOf(backup).toString()).contains("invalid v1 backup directory"))
        // One byte over 1 MiB (1,048,577 bytes) should be refused as too_large before it is
        // parsed.
        backup.writeText(" ".repeat(1024 * 1024 + 1))
        assertTrue(app.failure("resolveBackupInfo", uriOf(backup).toString()).contains("too_large"))
        assertTrue(app.call("getLegacyDataPaths").toString().contains("prinenor.db"))
        assertEquals(dataDir.canonicalPath, app.json("getDataDirectories").getString("data"))
    }

    @Test
    fun derpMapUrlOutsideLoopbackAndSiteLocalIsLeftOut() {
        val app = launch(Intent(Intent.ACTION_MAIN).putExtra("UNIC_TAILCAT_DERP_MAP_URL", "https://example.com/derp.json"))
        val source = File(context.cacheDir, "other.txt").apply { writeText("x") }
        // A public https URL does not pass, so the legacy block carries a null derp_map_url.
        assertTrue(app.json("selectSetupSource", uriOf(source).toString()).getJSONObject("legacy").isNull("derp_map_url"))
        // Without the data directory extra, the data path falls back to a directory ending in
        // unic-v2.
        assertTrue(app.json("getDataDirectories").getString("data").endsWith("unic-v2"))
    }

    @Test
    fun launchShareIsTakenOnceAndSubmissionsCommitWithTheirDevices() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared at launch")
        val app = launch(share)
        // The share is consumed by changing this same Intent's action to ACTION_MAIN, and the
        // extra text is removed, so the intent cannot deliver the share a second time.
        awaitMain { share.action == Intent.ACTION_MAIN && app.call("getShareRoute") != null }
        assertEquals("shared at launch", app.json("getShareRoute").getString("text"))
        assertFalse(share.hasExtra(Intent.EXTRA_TEXT))

        val photo = uriOf(png("submit.png")).toString()
        // Naming a device the engine does not know fails with not_found.
        assertTrue(app.failure("prepareSubmission", photo, "submit.png", "image/png", """["dev-unknown"]""", null).contains("not_found"))
        // A plain file URI is accepted when it points into the app's share cache, even though its
        // name and MIME type differ from the file's own.
        val staged = File(context.cacheDir, "unic-cache/share/note.bin").apply { parentFile!!.mkdirs(); writeText("n") }
        assertEquals("stored", app.json("prepareSubmission", Uri.fromFile(staged).toString(), "note.md", "text/markdown", null, null).getJSONObject("submission").getString("state"))
        // A temp file outside the app's cache is refused as invalid_argument.
        val foreign = Uri.fromFile(File.createTempFile("foreign", ".txt")).toString()
        assertTrue(app.failure("prepareSubmission", foreign, "f.txt", "text/plain", null, null).contains("invalid_argument"))
        val camera = app.start("captureSubmission", null, null)
        // The camera request is started for a result, and the test writes a PNG into the request's
        // output URI before reporting RESULT_OK.
        awaitMain { shadowOf(app.activity.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(app.activity.get()).nextStartedActivityForResult.intent
        val output = request.getParcelableExtra("output", Uri::class.java)!!
        context.contentResolver.openOutputStream(output)!!.use { png("taken.png").inputStream().copyTo(it) }
        shadowOf(app.activity.get()).receiveResult(request, Activity.RESULT_OK, null)
        awaitMain { camera[0] != "pending" }
        assertEquals("stored", JSONObject(camera[0] as String).getJSONObject("submission").getString("state"))
        // After the capture is stored, no file with content is left in the camera cache directory.
        assertFalse(File(context.cacheDir, "unic-cache/camera").listFiles()!!.any { it.length() > 0 })
    }

    @Test
    fun callsBeforeTheEngineIsReadyWaitAsOnePendingCall() {
        // No engine binds, so both calls below wait on an engine that never appears.
        val app = launch(bindable = false)
        val photo = uriOf(png("early.png")).toString()
        val first = app.start("prepareSubmission", photo, "early.png", "image/png", null, null)
        val second = app.start("prepareSubmission", photo, "early.png", "image/png", null, null)
        awaitMain { first[0] != "pending" }
        // Only one call can wait: the second call cancels the first, which resolves to a cancelled
        // result, and the second stays pending.
        assertEquals("{\"cancelled\":true}", first[0])
        assertEquals("pending", second[0])
    }

    @Test
    fun updateIsDownloadedWithProgressAndHandedToTheInstaller() {
        val apk = ByteArray(50_000) { it.toByte() }
        // Port 0 lets the system choose a free port, and every path answers with the same 50,000
        // bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.use { it.write(apk) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val app = launch()
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            // With no expected hash the download is accepted and handed to the installer.
            val result = app.json("downloadUpdate", "$base/app.apk", "app.apk", null, "2.0.0", base)
            assertEquals("installer_launched", result.getString("status"))
            // An expected hash of 64 zeros does not match the served bytes, so the download is
            // rejected.
            assertTrue(app.failure("downloadUpdate", "$base/app.apk", "app.apk", "0".repeat(64), "2.0.1", base).contains("SHA-256 mismatch"))
            // The last progress event reports 1.0 once the whole body has been read.
            assertEquals(1.0, app.events.last { it.first == "onUpdateDownloadProgress" }.second!!["progress"])
            assertEquals(Intent.ACTION_VIEW, shadowOf(context).nextStartedActivity.action)
            app.call("cancelUpdateDownload")
            // Deleting stale updates should remove the APK that the successful download left
            // behind.
            app.call("deleteStaleUpdates", null)
            assertFalse(File(result.getString("path")).exists())
        } finally {
            server.stop(0)
        }
    }
}
