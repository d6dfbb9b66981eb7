/*
 * Drives StartupTracker and reads the Startup records that Mobile collects for one data path.
 * Setting a startup key opens a record for the path; phases, kind and finish then fill it in; and
 * records appear asynchronously, so waitFor polls until they are there. After a cancel,
 * recordResumeTime and resumeStartup open a second record of kind resume that carries over the
 * earlier phases.
 */
package app.prinenor.engine

import java.io.File
import mobile.Mobile
import mobile.Startup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTrackerTest {
    /**
     * Polls every 5 ms and fails with an IllegalStateException from check after 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * Reads the shared startups list under its own lock, since records are added to it while the
     * test polls.
     */
    private fun records(path: String): List<Startup> = synchronized(Mobile.startups) { Mobile.startups.filter { it.path == path } }

    @Test
    fun recordOpensWithKeyAndPathAndResumesAfterACancel() {
        val path = File(RuntimeEnvironment.getApplication().filesDir, "startup-data").apply { mkdirs() }.path
        val tracker = StartupTracker.INSTANCE
        tracker.onStartupKey(path, System.nanoTime())
        tracker.onStartupPhase("engine")
        tracker.onStartupKind("migration")
        // An empty finish code marks this startup as successful.
        tracker.onStartupFinish("")
        waitFor { records(path).firstOrNull()?.finishCode == "" }
        val first = records(path).single()
        assertEquals("migration", first.kind)
        assertEquals(listOf("engine"), first.phases)

        // Setting the kind to normal before the cancel should not affect the resumed record, which
        // is expected to report resume.
        tracker.onStartupKind("normal")
        tracker.onCancel()
        tracker.recordResumeTime()
        tracker.resumeStartup()
        waitFor { records(path).size == 2 }
        val resumed = records(path)[1]
        assertEquals("resume", resumed.kind)
        assertEquals(listOf("engine"), resumed.phases)
        // The cancel finishes the record again, and its first finish (success) stands.
        assertEquals("", first.finishCode)
    }
}
