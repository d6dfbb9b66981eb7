/*
 * Calls EngineCommandHandler.dispatch directly against an engine made with Mobile.newEngine. It
 * checks that commands see the effects of earlier commands and that an unknown command throws
 * IllegalArgumentException. Coded failures arrive as IllegalStateException with a JSON message. It
 * also checks how importFileSource handles content URIs of known and unknown size under
 * Mobile.importMaxBytes, and that a file larger than the cross-network limit becomes a reference
 * once LAN-direct is on.
 */
package app.prinenor.engine

import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.File
import mobile.Engine
import mobile.Mobile
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineCommandHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own engine directory, named with nanoTime.
     */
    private val engine: Engine = Mobile.newEngine(File(context.filesDir, "engine-${System.nanoTime()}").path, "test", null)

    init {
        // FileProvider caches its roots statically, across tests with other data directories.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun restoreLimit() {
        // importMaxBytes is a global setting on Mobile, and one test lowers it to 100. It is put
        // back to 256 MiB after every test.
        Mobile.importMaxBytes = 256L * 1024 * 1024
    }

    private fun dispatch(method: String, vararg args: Any?) =
        EngineCommandHandler.INSTANCE.dispatch(context, engine, method, JsonArrays.toJsonArray(*args), null)

    /**
     * The arguments are: name, MIME type, URI, declared size, idempotency key, an unused null,
     * whether an empty file is refused, and whether LAN-direct may be used.
     */
    private fun pick(uri: Uri, size: Long, requireNonEmpty: Boolean = true, lanDirect: Boolean = false) =
        JSONObject(dispatch("importFileSource", "photo.jpg", "image/jpeg", uri.toString(), size, "key-1", null, requireNonEmpty, lanDirect))

    /**
     * The URI is backed by a real file in the cache, served through the app's FileProvider
     * authority.
     */
    private fun providerFile(bytes: ByteArray): Uri {
        val file = File(context.cacheDir, "picked-${System.nanoTime()}.bin").apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(context, "app.prinenor.unic.fileprovider", file)
    }

    /**
     * The URI has no provider behind it. The shadow resolver only supplies a fresh stream of the
     * given bytes for it. These URIs are used with a size of -1 or 0.
     */
    private fun streamOnly(bytes: ByteArray): Uri = Uri.parse("content://elsewhere/${System.nanoTime()}").also { uri ->
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    }

    /**
     * Checks the JSON "code" field of the IllegalStateException message.
     */
    private fun expectCode(code: String, block: () -> Unit) {
        try {
            block()
            fail("no failure")
        } catch (e: IllegalStateException) {
            assertEquals(code, JSONObject(e.message!!).getString("code"))
        }
    }

    @Test
    fun commandsAnswerFromEarlierCallsAndUnknownOnesAreRefused() {
        dispatch("importText", "hello", "", "obs-1")
        val items = JSONObject(dispatch("listHistory", """{"limit":10}""")).getJSONArray("items")
        assertEquals("hello", items.getJSONObject(0).getString("text"))
        // cancelPairingCode answers with an empty string even when no pairing is in progress.
        assertEquals("", dispatch("cancelPairingCode"))
        try {
            // An unknown method throws IllegalArgumentException, not the JSON-coded
            // IllegalStateException.
            dispatch("noSuchCommand")
            fail("unknown command accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun pickedFileWithKnownOrUnknownSizeIsImportedWithinTheLimit() {
        val known = pick(providerFile(ByteArray(1000) { 1 }), 1000)
        assertEquals(1000, known.getLong("size_bytes"))
        assertEquals("key-1", known.getString("idempotency_key"))
        assertEquals("photo.jpg", known.getString("name"))
        // A declared size of -1 means unknown. The size is then counted from the stream, which
        // gives 300.
        assertEquals(300, pick(streamOnly(ByteArray(300) { 2 }), -1).getLong("size_bytes"))
        Mobile.importMaxBytes = 100
        // With the limit at 100, counting the 300-byte stream exceeds it, which gives
        // "limit_exceeded".
        expectCode("limit_exceeded") { pick(streamOnly(ByteArray(300)), -1) }
        // An empty stream is refused as "invalid_argument", because requireNonEmpty is true by
        // default.
        expectCode("invalid_argument") { pick(streamOnly(ByteArray(0)), 0) }
    }

    @Test
    fun largePickedFileBecomesAReferenceWhenLanDirectIsOn() {
        // This sets a cross-network file limit of 500 bytes and turns LAN-direct on.
        dispatch("updateSettings", """{"sync":{"cross_network_file_max_bytes":500,"lan_direct":{"enabled":true}}}""")
        assertFalse(pick(providerFile(ByteArray(400)), 400, lanDirect = true).getBoolean("reference"))
        // 400 bytes is under the 500-byte limit and is imported inline. 600 bytes is over it and
        // becomes a reference.
        assertTrue(pick(providerFile(ByteArray(600)), 600, lanDirect = true).getBoolean("reference"))
    }
}
