/*
 * Calls the PrineNorEngine functions served by EngineModuleBridge by name through LaunchedApp,
 * with Robolectric shadows standing in for the activity, the clipboard, permissions and content
 * URIs. The tests check pending intents and routes, clipboard writes and captures, peers, entries,
 * paired devices, file transfers, thumbnails, exports and sharing, the camera and gallery pickers,
 * and the reporting of pending work when the module is destroyed. Asynchronous results are awaited
 * with awaitMain, and started activities are read from the activity shadow.
 */
package app.prinenor.engine

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import expo.modules.interfaces.permissions.PermissionsStatus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The module's functions that EngineModuleBridge serves, called by name through the stand-in host as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class ModuleBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app: LaunchedApp
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    init {
        // The static FileProvider cache is cleared before launch. The constructor then waits until
        // ClipboardEngineHost has an engine, so every test starts with one.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        app = LaunchedApp()
        awaitMain { ClipboardEngineHost.currentEngine() != null }
    }

    @After
    fun tearDown() = app.close()

    private fun json(function: String, vararg args: Any?) = JSONObject(app.call(function, *args) as String)

    /**
     * Writes a 64x48 PNG into the cache directory.
     */
    private fun png(name: String) = File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun uriOf(file: File) = FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", file)

    /** A file history item, imported the way a picked file is. */
    private fun fileEntry(file: File): String =
        json("prepareSubmission", uriOf(file).toString(), file.name, "image/png", null, null).getJSONObject("submission").getString("history_id")

    /**
     * Takes, and so removes, the next activity the app started.
     */
    private fun started() = shadowOf(app.activity.get()).nextStartedActivity

    @Test
    fun lifecycleRoutesAndPendingWork() {
        // Right after launch there may be pending work, so the test waits until none is left.
        awaitMain { app.call("hasPendingWork") == false }
        assertEquals(0, app.call("exportBlobCount"))
        app.call("start")
        app.call("leaveForeground")
        assertEquals(0, json("preparePendingWorkShutdown").getInt("pending_transfers"))
        assertEquals(true, app.call("flushDurablePath", png("durable.png").path))
        // A durable path can be flushed only when the file exists.
        assertEquals(false, app.call("flushDurablePath", "/no/such/file"))

        // An open_history intent becomes a pending action. Consuming it by its id returns true and
        // clears it, and the entry id extra becomes the startup entry.
        app.activity.newIntent(Intent("app.prinenor.action.open_history").putExtra("app.prinenor.extra.STARTUP_ENTRY_ID", "h-9"))
        val action = json("getPendingAction")
        assertEquals("open_history", action.getString("action"))
        assertEquals(true, app.call("consumePendingAction", action.getString("action_id")))
        assertNull(app.call("getPendingAction"))
        assertEquals("h-9", json("getStartupEntry").getString("entry_id"))
        app.activity.newIntent(Intent(Intent.ACTION_APPLICATION_PREFERENCES))
        // ACTION_APPLICATION_PREFERENCES becomes the "settings" route.
        assertEquals("settings", json("getPendingSettingsRoute").getString("route"))
        assertEquals(true, app.call("consumePendingSettingsRoute"))
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared")
        app.activity.newIntent(share)
        awaitMain { app.eventNames().contains("onIncomingShare") }
        val route = json("getShareRoute")
        assertEquals("shared", route.getString("text"))
        // Once the module has read the share, it rewrites the delivered intent itself: the action
        // becomes ACTION_MAIN and the text extra is removed.
        assertEquals(Intent.ACTION_MAIN, share.action)
        assertFalse(share.hasExtra(Intent.EXTRA_TEXT))
        assertEquals(true, app.call("consumeShareRoute", route.getString("token_id")))
        assertEquals("false", app.call("getSmsCodeAutoCaptureEnabled"))
        // The SMS capture setting is read and set as the strings "false" and "true".
        assertEquals("true", app.call("setSmsCodeAutoCaptureEnabled", true))
        // Idle, the module shuts down on destroy and closes its engine client, which unbinds.
        app.context.onDestroy()
        assertEquals(1, shadowOf(context).unboundServiceConnections.size)
    }

    @Test
    fun clipboardPeersEntriesCloudDevicesAndStartupEntry() {
        // With its second argument true, copyText marks the clip sensitive through the
        // IS_SENSITIVE extra.
        app.call("copyText", "secret", true)
        awaitMain { clipboard.primaryClip?.getItemAt(0)?.text == "secret" }
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean("android.content.extra.IS_SENSITIVE"))
        val written = json("clipboardWrite", "plain", "h-1")
        // clipboardWrite returns a write_id, and ClipboardFingerprint matches that id against the
        // clip now on the clipboard.
        assertTrue(ClipboardFingerprint.matchesWriteId(clipboard.primaryClip, written.getString("write_id")) != null)
        // The app's write is known by its write id; the user's own copy of the same text is taken.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("l", "plain"))
        assertTrue(json("captureClipboardNow").getBoolean("captured"))
        app.call("clipboardClear")
        // clipboardClear leaves no primary clip.
        assertNull(clipboard.primaryClip)
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("l", "copied elsewhere"))
        assertTrue(json("captureClipboardNow").getBoolean("captured"))
        assertEquals("copied elsewhere", json("readLatestClipboard").getJSONObject("entry").getString("text"))
        json("writeEncryptedClipboard", "{}", "decrypted", "h-1", null)
        // installTestInjection reports false, so injecting clipboard text fails with "test
        // injection is not installed".
        assertEquals(false, app.call("installTestInjection", "key"))
        assertTrue(app.failure("injectClipboardText", "x").contains("test injection is not installed"))

        val token = json("generateTransferToken").getString("token")
        // A transfer token generated here connects a peer whose id starts with "dev-". That peer
        // then appears in both the peer list and the diagnostics.
        assertTrue(json("connectPeer", token).getJSONObject("peer").getString("device_id").startsWith("dev-"))
        assertEquals(1, json("listPeers").getJSONArray("peers").length())
        json("openQrScanner")
        assertEquals(1, json("receiverP2pDiagnostics").getJSONArray("peers").length())
        json("saveSyncSettings", """{"auto_send":false}""")
        assertFalse(json("getSyncSettings").getBoolean("auto_send"))

        // The newest capture, "copied elsewhere", comes back as the first entry.
        val entries = json("fetchEntries", 0L, System.currentTimeMillis(), 1, 1).getJSONArray("entries")
        assertEquals("copied elsewhere", entries.getJSONObject(0).getString("text"))
        // fetchEntryResource takes a JSON object with the entry id.
        assertEquals("copied elsewhere", json("fetchEntryResource", """{"entry_id":"${entries.getJSONObject(0).getString("id")}"}""").getString("text"))
        json("deleteEntry", entries.getJSONObject(0).getString("id"))
        assertEquals(0, json("fetchEntries", null, 1L, 10, 0).getJSONArray("entries").length())

        json("savePairedDevice", "dev-laptop", "Laptop", "pk-1")
        json("renamePairedDevice", "dev-laptop", "Desk")
        assertEquals("pk-2", json("updateDevicePubkey", "dev-laptop", "pk-2").getString("public_key"))
        assertEquals("Desk", json("listPairedDevices").getJSONArray("devices").getJSONObject(0).getString("name"))
        json("removePairedDevice", "dev-laptop")
        // Removing a device that is already removed fails with "not_found".
        assertTrue(app.failure("removePairedDevice", "dev-laptop").contains("not_found"))
        json("deriveExtensionSecret", "pw")
        assertTrue(json("getDeviceConnectionInfo").getString("device_id").startsWith("dev-"))
        assertEquals(0, JSONObject(app.call("getCloudRelayUsage") as String).getInt("submissions"))

        json("activateStartupEntry", "h-3", "text", null)
        // Activating a startup entry asks for "open_entry", and clearing it by its id reports
        // cleared.
        assertEquals("open_entry", json("readStartupEntryRequiredAction").getString("required_action"))
        assertTrue(json("clearStartupEntryActivation", "h-3").getBoolean("cleared"))
        assertNull(app.call("bindAndroidAppLifecycle"))
    }

    @Test
    fun filesTransfersThumbnailsExportsAndSharing() {
        val entry = fileEntry(png("photo.png"))
        assertTrue(app.call("listBrowsableFileEntries").toString().contains(entry))
        val transfer = app.call("transferFile", entry, "copy.png", "image/png") as String
        // transferFile returns a transfer id. The test waits for the onFileTransferStateChanged
        // event with that id and the state "completed". The copy lands under unic-cache/transfers.
        awaitMain { app.events.any { it.first == "onFileTransferStateChanged" && it.second!!["transferId"] == transfer && it.second!!["state"] == "completed" } }
        val copied = File(context.cacheDir, "unic-cache/transfers/copy.png")
        // A running transfer (held here at its report writer) holds the UI release that the module registered.
        val module = ReflectionHelpers.getField<Map<String, Pair<EngineModule, *>>>(app.context, "modules").getValue("PrineNorEngine").first
        val releaseHeld = ReflectionHelpers.getField<() -> Boolean>(ReflectionHelpers.getStaticField(BackgroundSyncController::class.java, "pendingWork"), "check")
        // Waits until the first transfer no longer holds the release.
        awaitMain { !releaseHeld() }
        // Holding the reportWriters monitor stops the second transfer when it comes to report, so
        // it is still running, and the check reports true while the monitor is held.
        synchronized(module.reportWriters) {
            app.call("transferFile", entry, "held.png", "image/png")
            assertTrue(releaseHeld())
        }
        // A local file path gives the state "available". Without a path, the same entry is
        // "remote".
        assertEquals("available", json("getFileTransferStatus", copied.path, null, entry, null, "image/png").getString("state"))
        assertEquals("remote", json("getFileTransferStatus", null, null, entry, null, null).getString("state"))
        // Prewarming returns a request id, and a "ready" event follows. After that nothing is left
        // to cancel, so the count is 0 and cancelling "r1" returns false.
        val request = app.call("prewarmFileThumbnail", copied.path, "image/png", "r1")
        awaitMain { app.events.any { it.first == "onThumbnailPrewarmStateChanged" && it.second!!["requestId"] == request && it.second!!["state"] == "ready" } }
        assertEquals(0, app.call("cancelFileThumbnailPrewarms"))
        assertEquals(false, app.call("cancelThumbnailPrewarmRequest", "r1"))

        app.call("shareFile", """{"entry_id":"$entry"}""", null, "image/png")
        awaitMain { shadowOf(context).peekNextStartedActivity() != null }
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing opens a chooser around an intent whose stream URI uses the app's FileProvider
        // authority.
        assertEquals("app.prinenor.unic.fileprovider", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        assertEquals("copy.png", json("exportFileToDownloads", copied.path, null, "copy.png", "image/png", false).getString("name"))
        // A second export under the same name is renamed "copy (1).png". With the path in the
        // second slot and the last flag true, the name stays "copy.png".
        assertEquals("copy (1).png", json("exportFileToDownloads", copied.path, null, "copy.png", "image/png", false).getString("name"))
        assertEquals("copy.png", json("exportFileToDownloads", null, copied.path, "copy.png", "image/png", true).getString("name"))
        val manifest = """{"files":[{"mime":"image/png","size_bytes":3},{"mime":"video/mp4","size_bytes":4}]}"""
        // An image plus a video is classified as "media".
        assertEquals("media", json("classifyExportManifest", manifest).getString("kind"))
        val extra = File(context.cacheDir, "manifest.json").apply { writeText("""{"files":[{"mime":"text/plain"}]}""") }
        // The manifest loaded from the URI, which lists only a text file, decides the kind, giving
        // "documents".
        assertEquals("documents", json("loadExportManifestUri", manifest, uriOf(extra).toString()).getString("kind"))
        app.call("openStagedFile", copied.path)
        awaitMain { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, started().action)
        assertEquals("[]", app.call("getDeliverySourceCandidates"))

        // The staged file is copied to the clipboard as a URI. The next line reads it through the
        // content resolver.
        app.call("copyFilesToClipboard", """{"entry_id":"$entry"}""", true, false)
        // The clipped file outlives the call.
        assertEquals(copied.length(), context.contentResolver.openInputStream(clipboard.primaryClip!!.getItemAt(0).uri)!!.use { it.readBytes() }.size.toLong())
        app.call("shareFiles", JSONArray(listOf("""{"entry_id":"$entry"}""", """{"entry_id":"$entry"}""")).toString(), "look")
        val multiple = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
        assertEquals("image/png", multiple.type)
        // Two files of the same type are shared as ACTION_SEND_MULTIPLE with that type, and their
        // clip data has two items.
        assertEquals(2, multiple.clipData!!.itemCount)
    }

    @Test
    fun pickImageAsksForTheCameraAndStagesTheResult() {
        app.context.permissions!!.answers[Manifest.permission.CAMERA] = PermissionsStatus.DENIED
        // With the camera permission answered DENIED, pickImage fails at once with "camera access
        // denied".
        assertTrue(app.failure("pickImage", true).contains("camera access denied"))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        var result: Any? = "pending"
        // The call resolves only after the camera result comes back, so it is made with a promise
        // that stores the value in result.
        app.context.callFunction("PrineNorEngine", "pickImage", JSONArray(listOf(true)), expo.modules.kotlin.PromiseImpl { value, _ -> result = value })
        awaitMain { shadowOf(app.activity.get()).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(app.activity.get()).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        // A second pickImage while the camera is open fails with "image picker already open".
        assertTrue(app.failure("pickImage", false).contains("image picker already open"))
        val output = camera.intent.getParcelableExtra("output", Uri::class.java)!!
        context.contentResolver.openOutputStream(output)!!.use { png("shot.png").inputStream().copyTo(it) }
        // The PNG is written to the camera's output URI before the OK result is delivered.
        shadowOf(app.activity.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        awaitMain { result != "pending" }
        // The result is the path of a staged file, and the count of export blobs is now 1.
        assertTrue(File(result as String).isFile)
        assertEquals(1, app.call("exportBlobCount"))
        app.activity.pause().resume()
        // Pausing and resuming with the staged image emits onPendingWork.
        awaitMain { app.eventNames().contains("onPendingWork") }

        app.context.callFunction("PrineNorEngine", "pickImage", JSONArray(listOf(false)), expo.modules.kotlin.PromiseImpl { value, _ -> result = value })
        awaitMain { shadowOf(app.activity.get()).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(app.activity.get()).nextStartedActivityForResult
        assertEquals("android.provider.action.PICK_IMAGES", gallery.intent.action)
        shadowOf(app.activity.get()).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null)
        // A cancelled gallery pick resolves the promise with null.
        awaitMain { result == null }
    }

    @Test
    fun notificationPermissionShareTypesAndPendingWorkOnDestroy() {
        val entry = fileEntry(png("one.png"))
        app.context.permissions!!.answers[Manifest.permission.POST_NOTIFICATIONS] = PermissionsStatus.DENIED
        // With the notification permission answered DENIED, copying files with both flags true
        // fails with "notification access denied".
        assertTrue(app.failure("copyFilesToClipboard", """{"entry_id":"$entry"}""", true, true).contains("notification access denied"))
        val text = fileEntry(File(context.cacheDir, "notes.txt").apply { writeText("notes") })
        app.call("shareFiles", JSONArray(listOf("""{"entry_id":"$entry"}""", """{"entry_id":"$text"}""")).toString(), null)
        assertEquals("*/*", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)

        app.activity.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "unread"))
        awaitMain { app.call("getShareRoute") != null }
        // An unread share counts as pending work.
        assertEquals(true, app.call("hasPendingWork"))
        // The events list is taken before the host is destroyed, and destroying it with work
        // pending emits onPendingWork.
        val events = app.events
        (context as com.facebook.react.ReactApplication).reactHost.destroy("reload", null) {}
        assertTrue(events.any { it.first == "onPendingWork" })
    }
}
