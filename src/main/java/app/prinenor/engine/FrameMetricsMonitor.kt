/*
 * Collects per-frame render times from an activity window and reports them as JSON. attachTo
 * registers a frame-metrics listener on its own HandlerThread, so recordFrame runs off the
 * caller's thread, and every shared field is guarded by a single lock. Each accepted frame is
 * counted twice: once in the overall totals and once under whichever screen name was current at
 * that moment. snapshotJson serializes both sets of stats with the refresh rate and frame budget.
 * reset clears the numbers but leaves the listener attached.
 */
package app.prinenor.engine

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.round
import org.json.JSONObject

internal class FrameMetricsMonitor {
    private val lock = Any()
    /**
     * A weak reference, so holding the listener does not keep a destroyed activity's window alive.
     */
    private var windowRef: WeakReference<Window>? = null
    private var frameThread: HandlerThread? = null
    private var frameListener: Window.OnFrameMetricsAvailableListener? = null
    private var refreshRate = 60.0
    private var screenName = "Main"
    private var overallStats = FrameStats()
    /**
     * A linked map, so screens appear in the snapshot in the order they first recorded a frame.
     */
    private val screenStats = linkedMapOf<String, FrameStats>()

    /**
     * Attaching happens even when the name is blank. A blank name leaves the previous screen
     * active, and names are cut to 64 characters.
     */
    fun setScreen(name: String, activity: Activity?) {
        attachTo(activity)
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return
        }
        synchronized(lock) {
            screenName = trimmed.take(64)
        }
    }

    fun reset() {
        synchronized(lock) {
            overallStats = FrameStats()
            screenStats.clear()
        }
    }

    fun snapshotJson(activity: Activity?): String {
        attachTo(activity)
        return synchronized(lock) {
            val hz = refreshRate.round2()
            // The budget is the time allowed per frame: 60 Hz gives 16.67 ms and 120 Hz gives 8.33
            // ms.
            val budget = (1000.0 / refreshRate).round2()
            JSONObject().apply {
                put("platform", "android")
                put("active_screen", screenName)
                put("refresh_rate_hz", hz)
                put("frame_budget_ms", budget)
                put("overall", overallStats.toJson())
                put(
                    "screens",
                    JSONObject().apply {
                        screenStats.forEach { (name, stats) ->
                            put(name, stats.toJson())
                        }
                    },
                )
            }.toString()
        }
    }

    fun attachTo(activity: Activity?) {
        if (activity == null) {
            return
        }
        val window = activity.window ?: return
        val measuredRate = refreshRateOf(activity)
        synchronized(lock) {
            // The refresh rate is refreshed on every call, even when the existing listener is
            // kept.
            refreshRate = measuredRate
            // Re-attaching to the same window is a no-op, so repeated calls from setScreen or
            // snapshotJson do not stack listeners.
            if (windowRef?.get() === window && frameListener != null) {
                return
            }
            // The old listener and its thread are torn down first, so only one window is ever
            // observed.
            detachListener()

            val thread = HandlerThread("unic-frame-metrics")
            thread.start()
            val handler = Handler(thread.looper)
            val listener = Window.OnFrameMetricsAvailableListener { observedWindow, metrics, _ ->
                recordFrame(observedWindow, metrics)
            }
            try {
                window.addOnFrameMetricsAvailableListener(listener, handler)
                windowRef = WeakReference(window)
                frameThread = thread
                frameListener = listener
            } catch (_: Throwable) {
                thread.quitSafely()
            }
        }
    }

    private fun recordFrame(window: Window, metrics: FrameMetrics) {
        // The first drawn frame is skipped because it includes one-time layout and inflation work.
        if (metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) {
            return
        }
        val totalNanos = metrics.getMetric(FrameMetrics.TOTAL_DURATION)
        if (totalNanos <= 0L) {
            return
        }
        val frameMs = totalNanos.toDouble() / 1_000_000.0
        // Durations above 60 seconds are treated as invalid and dropped so they cannot distort the
        // stats.
        if (frameMs <= 0.0 || frameMs > 60_000.0) {
            return
        }
        synchronized(lock) {
            // The budget comes from the current refresh rate, so frames are judged against the
            // display's rate at the time they were recorded.
            val budgetMs = 1000.0 / refreshRate
            overallStats.record(frameMs, budgetMs)
            screenStats.getOrPut(screenName) { FrameStats() }.record(frameMs, budgetMs)
        }
    }

    private fun refreshRateOf(activity: Activity): Double {
        val raw =
            runCatching {
                activity.display?.refreshRate
            }.getOrNull()
        // A failed read, or a rate outside 30 to 240 Hz, falls back to 60 Hz.
        return raw?.toDouble()?.takeIf { it.isFinite() && it in 30.0..240.0 } ?: 60.0
    }

    private fun detachListener() {
        val window = windowRef?.get()
        val listener = frameListener
        if (window != null && listener != null) {
            runCatching { window.removeOnFrameMetricsAvailableListener(listener) }
        }
        windowRef = null
        frameListener = null
        // quitSafely lets callbacks that are already queued finish before the thread stops.
        frameThread?.quitSafely()
        frameThread = null
    }

    private class FrameStats {
        // Keeps the latest 512 frame times as a ring buffer.
        private val frameTimesMs = ArrayList<Double>(512)
        private var ringIndex = 0
        private var totalFrames = 0
        private var jankyFrames = 0
        private var frozenFrames = 0
        private var hitchMs = 0.0
        private var elapsedSeconds = 0.0
        private var maxFrameMs = 0.0

        fun record(frameMs: Double, budgetMs: Double) {
            totalFrames += 1
            // A fast frame still counts a full budget of time: a 5 ms frame at 60 Hz adds 16.67
            // ms, so elapsed time approximates wall-clock display time.
            elapsedSeconds += maxOf(frameMs, budgetMs) / 1000.0
            if (frameMs > maxFrameMs) {
                maxFrameMs = frameMs
            }
            // Janky means more than 15% over budget, which is 19.17 ms at 60 Hz. A 25 ms frame
            // adds 8.33 ms of hitch time.
            if (frameMs > budgetMs * 1.15) {
                jankyFrames += 1
                hitchMs += max(0.0, frameMs - budgetMs)
            }
            if (frameMs > 700.0) {
                frozenFrames += 1
            }
            // The buffer holds only the last 512 frames, so percentiles cover those frames while
            // the counters cover every frame since the last reset.
            if (frameTimesMs.size < 512) {
                frameTimesMs.add(frameMs)
            } else {
                frameTimesMs[ringIndex] = frameMs
                ringIndex = (ringIndex + 1) % 512
            }
        }

        fun toJson(): JSONObject {
            val sorted = frameTimesMs.sorted()
            // This is a percentage rounded to two decimals: 3 janky frames out of 7 gives 42.86.
            val janky = if (totalFrames > 0) round(jankyFrames.toDouble() / totalFrames.toDouble() * 10_000.0) / 100.0 else 0.0
            // Hitch time per second of elapsed time, for example 50 ms of hitch over 10 s gives
            // 5.0.
            val hitchRatio = if (elapsedSeconds > 0.0) (hitchMs / elapsedSeconds).round2() else 0.0
            return JSONObject().apply {
                put("total_frames", totalFrames)
                put("janky_frames", jankyFrames)
                put("janky_pct", janky)
                put("frozen_frames", frozenFrames)
                put("hitch_ms", hitchMs.round2())
                put("elapsed_seconds", elapsedSeconds.round2())
                put("hitch_time_ratio_ms_per_sec", hitchRatio)
                put("p95_ms", percentile(sorted, 0.95))
                put("p99_ms", percentile(sorted, 0.99))
                put("max_frame_ms", maxFrameMs.round2())
            }
        }

        private fun percentile(
            sorted: List<Double>,
            quantile: Double,
        ): Double {
            if (sorted.isEmpty()) {
                return 0.0
            }
            // Nearest-rank index: with 512 samples, p95 is ceil(486.4) - 1 = 486. The clamp keeps
            // a single sample at index 0.
            val index = (ceil(sorted.size * quantile).toInt() - 1).coerceIn(0, sorted.lastIndex)
            return sorted[index].round2()
        }
    }
}

// Rounds to two decimal places.
private fun Double.round2(): Double = round(this * 100.0) / 100.0
