/*
 * Persists why and when the background service last stopped, in a private SharedPreferences file
 * under the keys last_stop_reason and last_stop_at. It also exposes a fixed set of reason strings
 * for callers to compare against.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class BackgroundServiceStopStore {
    public static final BackgroundServiceStopStore instance = new BackgroundServiceStopStore();
    private static final Set stopReasons = SetsKt.setOf(new String[]{"user_stop", "user_pause", "policy"});

    private BackgroundServiceStopStore() {}

    private final SharedPreferences getPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("unic.background-service-stop", 0);
    }

    public final Set getStopReasons() {
        return stopReasons;
    }

    public final Long getLastStopAt(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Long value = getPrefs(context).getLong("last_stop_at", 0L);
        // The default of 0 stands for "never recorded", so only a positive timestamp is returned
        // and anything else becomes null.
        if (value.longValue() > 0) {
            return value;
        }
        return null;
    }

    public final String getLastStopReason(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getString("last_stop_reason", null);
    }

    public final void recordStop(Context context, String reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(reason, "reason");
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Reason and time go into one edit, so they are written together; apply persists
        // asynchronously.
        editor.putString("last_stop_reason", reason).putLong("last_stop_at", System.currentTimeMillis()).apply();
    }

    public final void clearStopState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Removes both keys, after which getLastStopAt and getLastStopReason return null.
        getPrefs(context).edit().clear().apply();
    }
}
