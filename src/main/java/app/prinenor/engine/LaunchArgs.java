/*
 * Looks up a launch setting by key, first in the activity's intent extras and then in the process
 * environment.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.system.Os;

public abstract class LaunchArgs {
    // Reads a trimmed launch argument from the activity intent, falling back to the environment.
    public static final String getLaunchArg(Activity activity, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intent intent = activity != null ? activity.getIntent() : null;
        String stringExtra = intent != null ? intent.getStringExtra(key) : null;
        // A null activity or intent, or an extra that is empty after trimming, falls through to
        // the environment; for example, an extra of "  " is skipped.
        if (stringExtra != null) {
            String string = StringsKt.trim(stringExtra).toString();
            if (string != null && string.length() != 0) {
                return string;
            }
        }
        String env = Os.getenv(key);
        if (env != null) {
            String string2 = StringsKt.trim(env).toString();
            if (string2 != null && string2.length() > 0) {
                return string2;
            }
        }
        return null;
    }
}
