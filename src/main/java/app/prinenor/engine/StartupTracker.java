/*
 * Records one app startup as a mobile.Startup object, driven by lifecycle and engine callbacks.
 * Each public on* method and the resume methods queue their work on a single-worker executor, so
 * the shared static state is updated in submission order. A record begins only once a key id and a
 * directory path are both known, and the key sets the kind to "restore" or "normal". After a
 * successful finish, onCancel marks a resume as pending; recordResumeTime followed by
 * resumeStartup then opens a new "resume" record. markStartTime and markRestoreRequested run
 * directly on the caller's thread.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mobile.Mobile;
import mobile.Startup;

public final class StartupTracker {
    public static final StartupTracker INSTANCE = new StartupTracker();
    // A single worker thread keeps all startup state changes in order.
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue());
    private static Long startupKeyId = null;
    private static String startupKind = "normal";
    private static String pendingPath = null;
    private static Startup currentStartup = null;
    private static Long resumeUptime = null;
    private static boolean resumePending = false;
    private static boolean startupCompleted = false;
    private static boolean startTimeRecorded = false;
    private static volatile boolean restoreRequested = false;
    private static volatile long startUptimeMillis = 0;

    private StartupTracker() {
    }

    private final void beginPathStartup(String path) {
        Long keyId = startupKeyId;
        // Does nothing before a key arrives or while a record is already open, so a repeated path
        // does not restart the record.
        if (keyId == null || currentStartup != null) {
            return;
        }
        // The path is kept so that tryResumeStartup can reuse it for a resume record.
        pendingPath = path;
        beginStartup(path, keyId.longValue());
    }

    private final void beginStartup(String path, long startUptime) {
        // The elapsed time passed along is now minus startUptime, e.g. 5000 - 3200 = 1800 ms. A
        // null result leaves no record, and later phase, kind and finish calls then do nothing.
        Startup beginStartup = Mobile.beginStartup(path, SystemClock.uptimeMillis() - startUptime);
        if (beginStartup != null) {
            beginStartup.setKind(startupKind);
        } else {
            beginStartup = null;
        }
        currentStartup = beginStartup;
    }

    /**
     * A resume is marked pending for every kind, but "setup" and "migration" records stay open
     * rather than being finished as cancelled. Clearing resumeUptime means recordResumeTime must
     * run again after the cancel.
     */
    private static final void cancelStartup() {
        resumePending = true;
        resumeUptime = null;
        if (Intrinsics.areEqual(startupKind, "setup")) {
            return;
        }
        if (Intrinsics.areEqual(startupKind, "migration")) {
            return;
        }
        Startup startup = currentStartup;
        if (startup != null) {
            startup.finish("cancelled");
        }
    }

    private static final void startFromPath(String path) {
        INSTANCE.beginPathStartup(path);
    }

    private static final void applyStartupKey(long keyId, String path) {
        Long currentKeyId = startupKeyId;
        // Only a new key id resets the state; repeating the same id is ignored. The kind becomes
        // "restore" if a restore was requested or an earlier startup finished successfully.
        if (currentKeyId == null || currentKeyId.longValue() != keyId) {
            currentStartup = null;
            startupKeyId = Long.valueOf(keyId);
            startupKind = (restoreRequested || startupCompleted) ? "restore" : "normal";
            resumePending = false;
            // Starts at once only when the path is an existing directory; otherwise it waits for
            // onStartupPath.
            if (new File(path).isDirectory()) {
                INSTANCE.beginPathStartup(path);
            }
        }
    }

    private static final void setStartupKind(String kind) {
        startupKind = kind;
        Startup startup = currentStartup;
        if (startup != null) {
            startup.setKind(kind);
        }
    }

    private static final void setStartupPhase(String phase) {
        Startup startup = currentStartup;
        if (startup != null) {
            startup.setPhase(phase);
        }
    }

    private static final void completeStartup(String code) {
        // An empty code means success, and only a successful finish enables a later resume.
        if (code.length() == 0) {
            startupCompleted = true;
        }
        Startup startup = currentStartup;
        if (startup != null) {
            startup.finish(code);
        }
    }

    private static final void setResumeUptime(long uptime) {
        resumeUptime = Long.valueOf(uptime);
    }

    private static final void tryResumeStartup() {
        Long uptime;
        // All three are needed: a successful finish, a cancel since then, and a recorded resume
        // time.
        if (!startupCompleted || !resumePending || (uptime = resumeUptime) == null) {
            return;
        }
        long longValue = uptime.longValue();
        String path = pendingPath;
        if (path == null) {
            return;
        }
        // Clearing the flag first stops a second resumeStartup from opening another record.
        resumePending = false;
        startupKind = "resume";
        INSTANCE.beginStartup(path, longValue);
        Startup startup = currentStartup;
        if (startup != null) {
            startup.setPhase("engine");
        }
    }

    public final void markRestoreRequested() {
        // Has no effect once markStartTime has run.
        if (startTimeRecorded) {
            return;
        }
        restoreRequested = true;
    }

    public final long getStartUptimeMillis() {
        return startUptimeMillis;
    }

    public final void markStartTime() {
        long uptimeMillis;
        if (!startTimeRecorded) {
            // The first call measures from the process's own start, so the time spent launching
            // the process is counted; later calls measure from now.
            uptimeMillis = android.os.Process.getStartUptimeMillis();
        } else {
            uptimeMillis = SystemClock.uptimeMillis();
        }
        startUptimeMillis = uptimeMillis;
        startTimeRecorded = true;
    }

    public final void onStartupPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        executor.execute(() -> {
            startFromPath(path);
        });
    }

    public final void onStartupKey(String path, long keyId) {
        Intrinsics.checkNotNullParameter(path, "path");
        // Key ids of zero or less are dropped before they reach the queue.
        if (keyId <= 0) {
            return;
        }
        executor.execute(() -> {
            applyStartupKey(keyId, path);
        });
    }

    public final void onStartupKind(String kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        executor.execute(() -> {
            setStartupKind(kind);
        });
    }

    public final void onStartupPhase(String phase) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        executor.execute(() -> {
            setStartupPhase(phase);
        });
    }

    public final void onStartupFinish(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        executor.execute(() -> {
            completeStartup(code);
        });
    }

    public final void onCancel() {
        executor.execute(() -> {
            cancelStartup();
        });
    }

    public final void recordResumeTime() {
        // The time is read on the caller's thread, so the queue delay does not shift it.
        long uptimeMillis = SystemClock.uptimeMillis();
        executor.execute(() -> {
            setResumeUptime(uptimeMillis);
        });
    }

    public final void resumeStartup() {
        executor.execute(StartupTracker::tryResumeStartup);
    }
}
