/*
 * Stand-in under a shortened name for AndroidX's androidx.core.content.ContextCompat: n hands on to
 * startForegroundService.
 */
package Q2;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class a_2 {
    private a_2() {}

    public static void n(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
