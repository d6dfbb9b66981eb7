/*
 * Estimates battery drain in percent per hour from successive charge readings. Each call first
 * checks eligibility, then updateSegment extends or restarts a segment of steady discharge. Once a
 * segment spans minSpanMs, a rate is reported and the segment restarts at the current reading.
 * Calls must arrive with nondecreasing nowMs, or the segment restarts.
 */
package app.prinenor.engine

internal class DrainRateEstimator(
    private val minSpanMs: Long = 10L * 60L * 1000L,
    private val maxGapMs: Long = 3L * 60L * 1000L,
) {
    var segment: Segment? = null
        private set

    data class Result(
        val drainRate: Double?,
        val probeStatus: String,
    )

    fun estimateDrainRate(
        powerSource: String,
        pct: Double?,
        lowPowerMode: Boolean,
        appState: String,
        nowMs: Long,
        charging: Boolean,
        plugged: Boolean,
    ): Result {
        val eligible =
            !charging && !plugged && powerSource == "battery" && pct != null && !(pct < 0.0) && !(pct > 100.0) && appState != "suspended"
        if (!eligible) {
            reset()
            // An unknown source or an out-of-range reading is "unsupported"; charging, being
            // plugged in or being suspended still counts as "ok".
            val probe = if (powerSource == "unknown" || pct == null || pct < 0.0 || pct > 100.0) "unsupported" else "ok"
            return Result(null, probe)
        }
        updateSegment(powerSource, pct, lowPowerMode, appState, nowMs, eligible)
        val seg = segment ?: return Result(null, "ok")
        val spanMs = nowMs - seg.startElapsedMs
        if (spanMs < minSpanMs) return Result(null, "ok")
        /**
         * Example: 80% falling to 78% over 1200 seconds gives 2 × 3600 / 1200 = 6 percent per
         * hour.
         */
        val elapsedSeconds = spanMs.toDouble() / 1000.0
        // Percent drained per hour over the segment, never negative.
        val drainRate = maxOf(0.0, (seg.startPct - pct!!) * 3600.0 / elapsedSeconds)
        /**
         * Restarting here makes the next rate cover only readings after this one.
         */
        seg.startPct = pct
        seg.prevPct = pct
        seg.startElapsedMs = nowMs
        seg.lastEventElapsedMs = nowMs
        return Result(drainRate, "ok")
    }

    fun updateSegment(
        powerSource: String,
        pct: Double?,
        lowPowerMode: Boolean,
        appState: String,
        nowMs: Long,
        eligible: Boolean,
    ) {
        if (!eligible || powerSource != "battery" || pct == null || pct < 0.0 || pct > 100.0 || appState == "suspended") {
            segment = null
            return
        }
        val current = segment
        if (current == null) {
            segment = Segment(pct, pct, nowMs, nowMs, appState, lowPowerMode)
            return
        }
        // A rise beyond the small tolerance means charge was added, so the segment starts over.
        val rising = pct > current.prevPct + 1e-6
        // A clock going backwards or a silence longer than maxGapMs also restarts the segment.
        val gapExceeded = nowMs < current.lastEventElapsedMs || nowMs - current.lastEventElapsedMs > maxGapMs
        val differentContext = current.appState != appState || current.lowPowerMode != lowPowerMode
        if (rising || gapExceeded || differentContext) {
            segment = Segment(pct, pct, nowMs, nowMs, appState, lowPowerMode)
        } else {
            current.prevPct = pct
            current.lastEventElapsedMs = nowMs
        }
    }

    fun reset() {
        segment = null
    }

    data class Segment(
        var startPct: Double,
        var prevPct: Double,
        var startElapsedMs: Long,
        var lastEventElapsedMs: Long,
        val appState: String,
        val lowPowerMode: Boolean,
    )
}
