/*
 * Stand-in under a shortened name for AndroidX's androidx.core.app.NotificationCompat: its builder
 * d_2 is compat.NotificationCompat.Builder, the same builder under its other name.
 */
package O2;

import android.content.Context;

public final class i_2 {
    private i_2() {}

    public static final class d_2 extends compat.NotificationCompat.Builder {
        public d_2(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
