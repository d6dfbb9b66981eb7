/*
 * Calls the PrineNorEngine module's local-P2P functions by name through LaunchedApp. It checks
 * what each function returns and which events it emits. Most functions return a JSON string, which
 * json parses. app.failure returns the error text of a call that must fail. Each test starts from
 * initializeLocalP2pMode and covers one area: initialization and events, setup states, recovery,
 * settings and clipboard history, pairing and pending calls, foreground switching, the folder
 * picker, and backup records.
 */
package app.prinenor.engine

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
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
import org.robolectric.util.ReflectionHelpers

/** The module's local-P2P engine functions, called by name through the stand-in host as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class EngineModuleTest {
    /**
     * A new LaunchedApp for each test instance, closed after every test.
     */
    private val app = LaunchedApp()

    @After
    fun tearDown() = app.close()

    private fun json(function: String, vararg args: Any?) = JSONObject(app.call(function, *args) as String)

    @Test
    fun initializeRegistersEventsFirstAndForwardsEngineEvents() {
        // The list is cleared first, so the order checked below holds only the events of this
        // initialize.
        app.events.clear()
        val state = json("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        assertEquals("Pixel", state.getString("device_name"))
        assertEquals(listOf("INIT_WAITING_SETUP", "onEngineInitialized", "onEngineReady"), app.eventNames())
        // After a successful initialize, SplashScreenController's static keepOnScreen flag is
        // false.
        assertFalse(ReflectionHelpers.getStaticField<Boolean>(SplashScreenController::class.java, "keepOnScreen"))
        app.call("setClipboardContent", "event me")
        // A clipboard write emits a LocalClipboardEventPayload event. Its "json" field holds an
        // event with the type "added".
        assertEquals("added", JSONObject(app.events.last { it.first == LocalClipboardEventPayload.EVENT_TYPE }.second!!["json"] as String).getString("event_type"))
        // An unknown mode fails with "Engine init failed" and emits onEngineError last.
        assertTrue(app.failure("initializeLocalP2pMode", "bogus", "Pixel", "").startsWith("Engine init failed"))
        assertEquals("onEngineError", app.eventNames().last())

        app.call("startListeners")
        assertTrue(app.call("restartReceiveService") == null)
        assertEquals("dark", json("setSystemTheme", "dark").getString("theme"))
        assertEquals("foreground", json("onLifecycleEvent", "foreground").getString("lifecycle"))
        // getDeviceId returns the same device_id that initialize reported.
        assertEquals(state.getString("device_id"), app.call("getDeviceId"))
        assertTrue(json("getCurrentState").getBoolean("listening"))
        // Marking the JS boot "complete" with true sets session_ready. getStartupState shows it
        // under js_boot.
        assertTrue(JSONObject(app.call("emitJsBootStateUpdated", "complete", true) as String).getBoolean("session_ready"))
        assertTrue(JSONObject(app.call("getStartupState") as String).getJSONObject("js_boot").getBoolean("session_ready"))
    }

    @Test
    fun setupMovesThroughItsStatesAndTheSetupActionFunctionChecksItsInput() {
        app.call("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        // The setup state goes from new_space to vault_created, and revertToNewVault returns it to
        // new_space.
        assertEquals("new_space", json("startNewSpace").getString("state"))
        assertEquals("vault_created", json("setupNewVault", "long passphrase", "long passphrase").getString("state"))
        assertEquals("new_space", json("revertToNewVault").getString("state"))
        // A peer announced through prinenor.engine.Engine appears in the peers list of the join
        // screen.
        prinenor.engine.Engine.announcePeer("peer-laptop", "Laptop")
        assertTrue(json("startJoinSpace").getJSONArray("peers").toString().contains("Laptop"))
        json("selectPairPeer", "peer-laptop")
        json("restartSetupPinVerifyWait")
        assertEquals("passphrase_set", json("submitPassphrase", "long passphrase").getString("state"))
        // completeSetupIfPending moves setup to "complete", after which encryption reports ready.
        app.call("completeSetupIfPending")
        assertEquals("complete", json("getSetupState").getString("state"))
        assertEquals(true, app.call("getEncryptionReady"))

        // Plain strings passed to the setup-action function are rejected with "Expected UnitFrom".
        assertTrue(app.failure("__SETUP_ACTION_TYPE_FUNC__", org.json.JSONArray(listOf("a", "b"))).contains("Expected UnitFrom"))
        // This calls the function body straight from the module definition, with a single argument
        // holding two PrineNorUnit values. With the event handler cleared, it fails with "not
        // initialized".
        val definition = EngineModule().definition().functions.getValue("__SETUP_ACTION_TYPE_FUNC__")
        EngineModule.clearEventHandler()
        assertTrue(runCatching { definition.body(arrayOf(arrayOf<Any?>(PrineNorUnit("join"), PrineNorUnit("tap")))) }
            .exceptionOrNull()!!.message!!.contains("not initialized"))
    }

    @Test
    fun recoveryDerivesIdsFromSecretsAndPhrases() {
        app.call("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        // A secret that is not hex is rejected with a message starting with the unic
        // invalid_argument error prefix.
        assertTrue(app.failure("injectRecoverySecrets", "dev-old", "not hex").startsWith("UnicEngineError: [unic:invalid_argument] {"))
        // A 64-character hex secret is accepted for "dev-old".
        app.call("injectRecoverySecrets", "dev-old", "a".repeat(64))
        val derived = json("deriveActiveDeviceId").getString("device_id")
        assertTrue(derived.startsWith("dev-"))
        // Deriving an id does not change the active device, which stays "dev-old".
        assertEquals("dev-old", json("getRecoveryState").getString("active_device_id"))
        val phrase = "one two three four five six"
        json("deriveActiveDeviceIdFromPhrase", phrase)
        json("recoverDeviceFromPhrase", phrase)
        // Recovery cannot be finalized until this device is enrolled.
        assertTrue(app.failure("finalizeRecovery").contains("not enrolled"))
        val enrolled = json("enrollThisDevice", null).getString("enrolled")
        // The enrolled device is the first trusted device. The same id can then be finalized and
        // revoked.
        assertEquals(enrolled, json("listTrustedDevices").getJSONArray("devices").getJSONObject(0).getString("device_id"))
        assertTrue(json("finalizeRecovery").getBoolean("recovered"))
        assertEquals(enrolled, json("revokeDevice", enrolled).getString("revoked"))
    }

    @Test
    fun settingsClipboardHistoryAndSharedContentRoundTrip() {
        app.call("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        // updateSettings returns the updated settings, and getSettings returns the same value
        // afterwards.
        assertEquals("v", json("updateSettings", """{"k":"v"}""").getString("k"))
        assertEquals("v", JSONObject(app.call("getSettings") as String).getString("k"))
        assertEquals(true, app.call("updateBackgroundSyncConfig", true))
        // Turning background sync on is stored in BackgroundSyncSettings.
        // restoreBackgroundSyncConfig is called afterwards.
        assertTrue(BackgroundSyncSettings.instance.isEnabled(RuntimeEnvironment.getApplication()))
        app.call("restoreBackgroundSyncConfig")

        // The clipboard history is cleared so that only the two entries below are counted.
        app.call("clearClipboard")
        val first = json("setClipboardContent", "first").getString("entry_id")
        json("setClipboardContent", "second")
        // Fractional numbers are accepted as the two paging arguments. The page holds one entry,
        // "first", the older of the two, while the stats count both.
        val page = json("getClipboardEntries", 1.9, 1.2)
        assertEquals(1, page.getJSONArray("entries").length())
        assertEquals("first", page.getJSONArray("entries").getJSONObject(0).getString("content"))
        assertEquals(2, json("getClipboardStats").getInt("count"))
        json("restoreClipboardEntry", first)
        // Restoring an entry writes to the system clipboard on the main thread, so awaitMain polls
        // until the clip holds "first".
        awaitMain { RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == "first" }
        json("deleteClipboardEntry", first)
        // Once the entry is deleted, fetching it fails.
        assertTrue(app.failure("getClipboardEntry", first).contains("Failed to get clipboard entry"))

        val context = RuntimeEnvironment.getApplication()
        val shared = File(context.cacheDir, "shared.txt").apply { writeText("shared words") }
        val uri = FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", shared)
        // Shared content is read from a FileProvider URI, recorded as coming from the device
        // "dev-other", and stored as text.
        val entry = json("importSharedContent", uri.toString(), "text/plain", "dev-other")
        assertEquals("shared words", entry.getString("content"))
        val envelope = JSONObject(app.call("getProviderBlobEnvelope", entry.getString("entry_id")) as String)
        // The blob envelope carries the stored bytes in base64, which decode back to the shared
        // text.
        assertEquals("shared words", String(java.util.Base64.getDecoder().decode(envelope.getString("data_base64"))))
    }

    @Test
    fun pairingPendingCallsForegroundSwitchesPickerAndBackupRecord() {
        app.call("initializeLocalP2pMode", "local_p2p", "Pixel", "")
        prinenor.engine.Engine.announcePeer("peer-tablet", "Tablet")
        assertTrue(json("requestDeviceList").toString().contains("peer-tablet"))
        val session = json("initiatePairing", "peer-tablet").getString("session_id")
        // consumePendingCall returns a Result. Its value is a JSON call holding a method name and
        // a call_id.
        val call = JSONObject((app.call("consumePendingCall") as Result<*>).getOrThrow() as String)
        assertEquals("confirmPairingCode", call.getString("method"))
        // Completing the pending call returns its call_id under "completed".
        assertEquals(call.getString("call_id"), json("completePendingCall", call.getString("call_id"), """{"confirmed":true}""").getString("completed"))
        assertEquals("paired", json("verifyPairing", session, true).getString("state"))
        assertEquals("Desk", json("updatePairedPeerName", "peer-tablet", "Desk").getString("alias"))
        assertTrue(json("getPairedPeersWithStatus").getJSONArray("peers").getJSONObject(0).getBoolean("online"))
        // getP2PPeers returns a JSON array of peer ids as a string.
        assertEquals("[\"peer-tablet\"]", app.call("getP2PPeers"))
        // A raw "initiate" command opens another session with the same peer, and that session is
        // then rejected.
        val rejected = JSONObject(app.call("sendPairingCommand", """{"command":"initiate","peer_id":"peer-tablet"}""") as String)
        assertEquals("rejected", json("rejectPairing", rejected.getString("session_id")).getString("state"))
        json("unpairPeer", "peer-tablet")
        assertEquals(0, json("getPairedPeers").getJSONArray("peers").length())

        json("onLifecycleEvent", "active")
        app.call("foregroundFocus")
        // After an "active" lifecycle event and a focus, flipToBackgroundIfActive reports true.
        assertEquals(true, app.call("flipToBackgroundIfActive"))
        app.call("foregroundBlur")
        // app.start returns an array whose first slot stays "pending" until the picker answers.
        // answerPicker returns the intent that was launched.
        val picked = app.start("pickExportDestination")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, app.answerPicker(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/tree/1"))).action)
        awaitMain { picked[0] != "pending" }
        assertEquals("content://docs/tree/1", picked[0])

        app.call("persistBackupRecord", "ab12", "one two", "key-1", "iv", "sealed")
        // The persisted backup record reports its key name, and the recovery records list holds
        // that key.
        assertEquals("key-1", JSONObject(app.call("getBackupRecord") as String).getString("key_name"))
        assertEquals("[\"key-1\"]", app.call("listRecoveryRecords"))
        app.call("cacheDerivedKek", "ab12")
        app.call("clearCachedDerivedKek")
        // cacheDerivedKek takes a hex string, and input that is not hex is rejected with the
        // invalid_argument prefix.
        assertTrue(app.failure("cacheDerivedKek", "not hex").startsWith("UnicEngineError: [unic:invalid_argument]"))
    }
}
