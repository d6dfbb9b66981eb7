/*
 * Holds the background-sync preferences in a private SharedPreferences file called
 * unic.background-sync, with one getter and setter per key and a fixed default for each. Enabled,
 * auto-apply-received and exclude-from-recents default to false; download, upload, automatic
 * capture and foreground notification default to true. Network type and clipboard access method
 * are stored as wire names and turned back into values by their lookup helpers. A pause flag lives
 * only in memory, and isActive combines it with the stored enabled flag. Every setter calls apply,
 * so writes reach disk asynchronously.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

public final class BackgroundSyncSettings {
    public static final BackgroundSyncSettings instance = new BackgroundSyncSettings();
    /**
     * Never written to preferences, so a new process always starts unpaused.
     */
    private static volatile boolean paused = false;

    private BackgroundSyncSettings() {}

    private final SharedPreferences getPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("unic.background-sync", 0);
    }

    public final boolean isActive(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Example: enabled true and paused true give false; sync is active only when enabled and
        // not paused.
        return isEnabled(context) && !paused;
    }

    public final boolean isEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("enabled", false);
    }

    public final void setEnabled(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("enabled", value).apply();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean value) {
        paused = value;
    }

    public final NetworkType getNetwork(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // When no value is stored, the wire name of NetworkType.ANY is what gets passed to
        // fromWireName.
        return NetworkType.Companion.fromWireName(getPrefs(context).getString("network", NetworkType.ANY.getWireName()));
    }

    public final void setNetwork(Context context, NetworkType value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(value, "value");
        getPrefs(context).edit().putString("network", value.getWireName()).apply();
    }

    public final boolean isBackgroundDownload(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("background_download", true);
    }

    public final void setBackgroundDownload(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("background_download", value).apply();
    }

    public final boolean isBackgroundUpload(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("background_upload", true);
    }

    public final void setBackgroundUpload(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("background_upload", value).apply();
    }

    public final boolean isAutomaticCapture(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("automatic_capture", true);
    }

    public final void setAutomaticCapture(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("automatic_capture", value).apply();
    }

    public final boolean isAutoApplyReceived(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("auto_apply_received", false);
    }

    public final void setAutoApplyReceived(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("auto_apply_received", value).apply();
    }

    public final EngineChannel getClipboardAccessMethod(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // When no value is stored, the wire name of OVERLAY_POLLING is what gets passed to
        // fromWireName.
        return EngineChannel.LOOKUP.fromWireName(getPrefs(context).getString("clipboard_access_method", EngineChannel.OVERLAY_POLLING.getWireName()));
    }

    public final void setClipboardAccessMethod(Context context, EngineChannel value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(value, "value");
        getPrefs(context).edit().putString("clipboard_access_method", value.getWireName()).apply();
    }

    public final boolean isForegroundNotification(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("foreground_notification", true);
    }

    public final void setForegroundNotification(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("foreground_notification", value).apply();
    }

    public final boolean isExcludeFromRecents(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean("exclude_from_recents", false);
    }

    public final void setExcludeFromRecents(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("exclude_from_recents", value).apply();
    }

    public final String getDeviceName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String name = getPrefs(context).getString("device_name", null);
        if (name != null) {
            // The stored name is trimmed and returned only if the result is
            // non-empty; otherwise null.
            String trim = StringsKt.trim(name).toString();
            if (trim != null && trim.length() > 0) {
                return trim;
            }
        }
        return null;
    }

    public final void setDeviceName(Context context, String name) {
        Intrinsics.checkNotNullParameter(context, "context");
        String trimmed = null;
        if (name != null) {
            String trim = StringsKt.trim(name).toString();
            if (trim != null && trim.length() > 0) {
                trimmed = trim;
            }
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // A null name, or one that reduces to empty, removes the key rather than storing it, so
        // getDeviceName then returns null.
        if (trimmed == null) {
            editor.remove("device_name");
        } else {
            editor.putString("device_name", trimmed);
        }
        editor.apply();
    }
}
