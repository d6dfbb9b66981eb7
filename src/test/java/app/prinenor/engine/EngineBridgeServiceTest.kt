/*
 * Runs EngineBridgeService through its real binder, the way a UI process would. Each call is a
 * method name plus a JSON array of arguments, wrapped in an EngineMessage. Error replies become
 * IllegalStateException. The UI callback object records every event, failure, completion and
 * progress report in calls. The tests cover attaching and detaching the client, the calling-UID
 * check, send-session tokens, setup migration progress and its cancellation from inside a
 * callback, and EngineClient binding, replaying initialize after a lost connection, and refusing
 * calls once closed.
 */
package app.prinenor.engine

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class EngineBridgeServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The directory name includes nanoTime, so each test instance has its own engine storage.
     */
    private val dataDir = File(context.filesDir, "bridge-${System.nanoTime()}").path
    private val service = Robolectric.buildService(EngineBridgeService::class.java).create()
    private val binder = service.get().onBind(Intent())
    private val bridge = EngineBridge.EngineBridgeStub.asInterface(binder)
    /**
     * Events arrive asynchronously and the test thread polls this list while they do, so the list
     * is synchronized.
     */
    private val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val ui = object : IEngineUi.Stub() {
        override fun onEvent(eventJson: String) { calls += "event:$eventJson" }
        override fun onFailed(reason: String) { calls += "failed:$reason" }
        override fun onCompleted(reason: String) { calls += "completed:$reason" }
        // When cancelOnProgress is set, the first progress report calls back into the bridge to
        // cancel the migration while that migration is still running.
        override fun onSetupProgress(status: String, done: Long, total: Long) {
            calls += "progress:$done/$total"
            if (cancelOnProgress) invoke("cancelSetupMigration")
        }
        override fun hasWindowFocus() = true
    }
    /**
     * The ui object reads this flag only when a callback fires, so declaring it after ui is fine.
     */
    private var cancelOnProgress = false

    @After
    fun tearDown() {
        // ClipboardEngineHost is reached statically, so it is shut down here so that the next test
        // starts it afresh.
        ClipboardEngineHost.shutdown(context)
        service.destroy()
    }

    private fun invoke(method: String, vararg args: Any?): String {
        // The arguments are encoded as a JSON array. An error reply throws with the reply text as
        // its message.
        val reply = bridge.invokeMethod(ui, method, EngineMessage.create(context, JsonArrays.toJsonArray(*args).toString()))
        return reply.readText().also { if (reply.isError) throw IllegalStateException(it) }
    }

    /**
     * This returns the error text of a call that must fail. If the call succeeds, fail throws an
     * AssertionError, which the catch below does not take, so the test fails. The empty string
     * only gives that branch a type.
     */
    private fun failureOf(method: String, vararg args: Any?): String = try {
        invoke(method, *args)
        fail("$method succeeded")
        ""
    } catch (e: IllegalStateException) {
        e.message!!
    }

    @Test
    fun attachedClientDispatchesHostStartupAndEngineMethodsAndHearsEvents() {
        // Until setShareSessionFlag is called, this ui counts as detached. After the call,
        // getState reaches the host and fails only because nothing is initialized yet.
        assertTrue(failureOf("getState").contains("engine client is detached"))
        bridge.setShareSessionFlag(ui, false)
        assertTrue(failureOf("getState").contains("engine is not initialized"))
        invoke("initialize", dataDir, "test", null, "Pixel")
        assertEquals("", invoke("startupKind", "normal"))
        assertEquals("false", invoke("getBackgroundSyncEnabled"))
        // importText takes the text, an empty second argument, an observation id and a session
        // token (none here).
        invoke("importText", "hello", "", "obs-1", null)
        assertEquals(1, JSONObject(invoke("getState")).getInt("history_count"))
        // Polls every 5 ms for up to 5 seconds until the engine's history.added event reaches the
        // UI. check throws if the deadline passes.
        val deadline = System.currentTimeMillis() + 5_000
        while (calls.none { it.startsWith("event:") && it.contains("history.added") }) {
            check(System.currentTimeMillis() < deadline)
            Thread.sleep(5)
        }
        // The result listener exists once the engine is running. A 24,577-character result is
        // rejected, and the UI receives onFailed with "overflow".
        ClipboardEngineHost.resultListener()!!.onReceived("x".repeat(24_577))
        assertEquals("failed:overflow", calls.last())

        // A call from a UID other than the app's is refused. The UID is then restored so that the
        // calls after it come from the app again.
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        assertTrue(failureOf("getState").contains("requires app UID"))
        ShadowBinder.setCallingUid(Process.myUid())
        // Unregistering the callback detaches the client again.
        bridge.unregisterCallback(ui)
        assertTrue(failureOf("getState").contains("detached"))
    }

    @Test
    fun sendSessionsRunUnderTheirTokenUntilCancelled() {
        bridge.setShareSessionFlag(ui, true)
        invoke("initialize", dataDir, "test", null, null)
        // beginSendSession returns a token, which is passed as the last importText argument to run
        // that import under the session.
        val session = invoke("beginSendSession")
        invoke("importText", "first", "", "obs-1", session)
        invoke("cancelSendSession", session)
        // After cancelSendSession, imports under that token fail with the JSON code "cancelled".
        // An unknown token reports the same code.
        assertEquals("cancelled", JSONObject(failureOf("importText", "second", "", "obs-2", session)).getString("code"))
        assertEquals("cancelled", JSONObject(failureOf("importText", "third", "", "obs-3", "unknown-session")).getString("code"))
    }

    @Test
    fun setupMigrationReportsProgressAndCanBeCancelled() {
        bridge.setShareSessionFlag(ui, false)
        val source = File(context.cacheDir, "v1-${System.nanoTime()}").apply { mkdirs() }
        repeat(3) { File(source, "note$it.txt").writeText("note $it") }
        // Every setup call starts with the same three arguments: the data directory, a target path
        // under filesDir, and an options object "{}". A source path or null comes after them.
        val setup = arrayOf<Any?>(dataDir, File(context.filesDir, "PrineNor").path, "{}")
        assertEquals("v1_directory", JSONObject(invoke("detectSetupSource", *setup, source.path)).getString("kind"))
        invoke("selectSetupSource", *setup, source.path)
        val result = JSONObject(invoke("runSetupMigration", *setup, null))
        assertEquals(3, result.getInt("imported"))
        // Progress is reported once per file, in order, with the total fixed at 3.
        assertEquals(listOf("progress:1/3", "progress:2/3", "progress:3/3"), calls.filter { it.startsWith("progress") })
        cancelOnProgress = true
        // With cancelOnProgress set, the first progress callback cancels the run from inside the
        // callback, and the run ends with the code "cancelled".
        assertEquals("cancelled", JSONObject(failureOf("runSetupMigration", *setup, null)).getString("code"))
    }

    @Test
    fun clientBindsSetsUpOnceReplaysInitializeAndRefusesCallsAfterClose() {
        val component = ComponentName(context, EngineBridgeService::class.java)
        // Robolectric answers bindService for this component with the service's binder, so
        // EngineClient talks to the same service as the other tests.
        shadowOf(context).setComponentNameAndServiceForBindService(component, binder)
        var foregroundAsked = 0
        var disconnects = 0
        // The third argument is counted each time EngineClient invokes it. The fifth counts
        // disconnects.
        val client = EngineClient(context, ui, { foregroundAsked++; true }, { false }, { disconnects++ })
        // callEngine blocks, and the service connection is delivered on the main looper. So the
        // call runs on a worker thread while the test thread keeps idling the main looper until
        // the worker ends. getOrThrow then rethrows any failure to the caller.
        fun call(method: String, vararg args: Any?, through: EngineClient = client): String {
            var result: Result<String>? = null
            val worker = Thread { result = runCatching { through.callEngine(method, JsonArrays.toJsonArray(*args)) } }
            worker.start()
            while (worker.isAlive) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return result!!.getOrThrow()
        }
        call("initialize", dataDir, "test", null, null)
        call("importText", "kept", "", "obs-1", null)
        // The first two calls ask for the foreground once, and the host is then in the foreground.
        assertEquals(1, foregroundAsked)
        assertTrue(ClipboardEngineHost.isForeground())

        // A lost connection is reported to the disconnect callback once.
        shadowOf(context).boundServiceConnections.single().onServiceDisconnected(component)
        assertEquals(1, disconnects)
        ClipboardEngineHost.shutdown(context)
        // With the host shut down, getState still sees the earlier import. The client has replayed
        // initialize with the same data directory, and it asked for the foreground a second time
        // in doing so.
        assertEquals(1, JSONObject(call("getState")).getInt("history_count"))
        assertEquals(2, foregroundAsked)

        // After close, every call throws "engine client is closed".
        client.close()
        try {
            call("getState")
            fail("call after close")
        } catch (e: IllegalStateException) {
            assertEquals("engine client is closed", e.message)
        }
        shadowOf(context).declareComponentUnbindable(component)
        try {
            // A new client whose component cannot be bound fails with "could not bind engine
            // service".
            call("getState", through = EngineClient(context, ui, { true }, { false }, {}))
            fail("bound an unbindable service")
        } catch (e: IllegalStateException) {
            assertEquals("could not bind engine service", e.message)
        }
    }
}
