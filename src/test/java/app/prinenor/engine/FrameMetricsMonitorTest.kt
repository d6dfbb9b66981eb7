/*
 * Checks the snapshot JSON of FrameMetricsMonitor before any frame has been recorded: the name of
 * the active screen, the default refresh rate and frame budget, zeroed overall statistics and an
 * empty screens map.
 */
package app.prinenor.engine

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameMetricsMonitorTest {
    @Test
    fun snapshotDescribesTheActiveScreenAndEmptyStats() {
        val monitor = FrameMetricsMonitor()
        // The 70-character name is trimmed and cut to 64 characters. The blank name set next is
        // ignored, so the earlier screen stays active.
        monitor.setScreen("  " + "S".repeat(70) + " ", null)
        monitor.setScreen("   ", null)
        val snapshot = JSONObject(monitor.snapshotJson(null))
        assertEquals("android", snapshot.getString("platform"))
        assertEquals("S".repeat(64), snapshot.getString("active_screen"))
        // With no display data, the monitor assumes 60 Hz. The budget is 1000 / 60 ms rounded to
        // 16.67.
        assertEquals(60.0, snapshot.getDouble("refresh_rate_hz"), 0.0)
        assertEquals(16.67, snapshot.getDouble("frame_budget_ms"), 0.0)
        val overall = snapshot.getJSONObject("overall")
        // With no frames recorded, the totals and the 95th percentile are 0, and no per-screen
        // entries exist.
        assertEquals(0, overall.getInt("total_frames"))
        assertEquals(0.0, overall.getDouble("p95_ms"), 0.0)
        assertEquals(0, snapshot.getJSONObject("screens").length())
    }
}
