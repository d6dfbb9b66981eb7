/*
 * Feeds DrainRateEstimator a timed series of battery readings and checks its segment logic. A rate
 * is reported only once a falling segment has covered minSpanMs. After that the segment restarts.
 * A rise, a gap longer than maxGapMs, or a change of app state also restarts the segment. Charging
 * readings clear it, and an unknown source or a percentage out of range is reported as
 * unsupported.
 */
package app.prinenor.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DrainRateEstimatorTest {
    /**
     * Here minSpanMs is 1,200,000 ms (20 minutes) and maxGapMs is 180,000 ms (3 minutes).
     */
    private val estimator = DrainRateEstimator(minSpanMs = 1_200_000L, maxGapMs = 180_000L)

    private fun read(pct: Double, nowMs: Long, appState: String = "active", lowPower: Boolean = false) =
        estimator.estimateDrainRate("battery", pct, lowPower, appState, nowMs, charging = false, plugged = false)

    private fun steadyFall(startMs: Long, fromPct: Double) {
        // Ten readings 120,000 ms apart, from 0 to 1,080,000 ms, each 0.2 points lower, so 80.0
        // falls to 78.2. No gap exceeds maxGapMs.
        for (step in 0..9) read(fromPct - step * 0.2, startMs + step * 120_000L)
    }

    @Test
    fun rateIsReportedOnceTheSpanIsCoveredAndTheSegmentRestarts() {
        steadyFall(0L, 80.0)
        val result = read(78.0, 1_200_000L)
        // The span from 0 to 1,200,000 ms reaches minSpanMs. The fall of 2.0 points in 20 minutes
        // gives 6.0 points per hour.
        assertEquals(6.0, result.drainRate!!, 1e-9)
        // Once the rate is reported, the segment restarts at the reporting reading.
        assertEquals(1_200_000L, estimator.segment!!.startElapsedMs)
        // This reading comes only 100,000 ms into the new segment, which is under minSpanMs, so it
        // reports no rate.
        assertNull(read(77.9, 1_300_000L).drainRate)
    }

    @Test
    fun riseGapAndContextChangeRestartTheSegment() {
        read(80.0, 0L)
        read(81.0, 60_000L)
        // A rise from 80.0 to 81.0 restarts the segment at the rising reading.
        assertEquals(60_000L, estimator.segment!!.startElapsedMs)
        read(80.5, 300_000L)
        // The gap from 60,000 to 300,000 ms is 240,000 ms, which is more than maxGapMs, so the
        // segment restarts.
        assertEquals(300_000L, estimator.segment!!.startElapsedMs)
        read(80.4, 360_000L, appState = "background")
        // A change of appState restarts the segment. The next reading in the same state keeps the
        // segment, as the following assertion shows.
        assertEquals(360_000L, estimator.segment!!.startElapsedMs)
        read(80.3, 420_000L, appState = "background")
        assertEquals(360_000L, estimator.segment!!.startElapsedMs)
    }

    @Test
    fun ineligibleReadingsResetAndReportTheirProbe() {
        read(80.0, 0L)
        val charging = estimator.estimateDrainRate("battery", 80.0, false, "active", 60_000L, charging = true, plugged = false)
        // A charging reading yields no rate but a probe status of "ok", and it drops the segment
        // altogether.
        assertEquals(DrainRateEstimator.Result(null, "ok"), charging)
        assertNull(estimator.segment)
        assertEquals("unsupported", estimator.estimateDrainRate("unknown", 50.0, false, "active", 0L, false, false).probeStatus)
        // A source other than "battery" and a reading of 120 percent are both reported as
        // unsupported.
        assertEquals("unsupported", read(120.0, 0L).probeStatus)
    }
}
