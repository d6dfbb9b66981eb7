/*
 * Posts and cancels two notifications on one shared high-importance channel: a sync notification
 * with id 8133 and a restart notification with id 8134. Both are built by showNotification, which
 * opens the app's launch activity when tapped. A process-wide volatile flag lets the restart
 * notification be posted only once until hideRestartNotification clears it. Every failure from the
 * notification manager is caught and dropped, so none of these methods throws from a notify or
 * cancel call.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public final class BackgroundServiceNotifier {
    public static final BackgroundServiceNotifier instance = new BackgroundServiceNotifier();
    /**
     * In memory only, so after a process restart the restart notification can be shown again.
     */
    private static volatile boolean restartShown = false;

    private BackgroundServiceNotifier() {}

    // Default-argument bridge: bit 2 of the mask selects the default text resource.
    public static void showSyncNotification$default(BackgroundServiceNotifier notifier, Context context, int textRes, int mask, Object marker) {
        // Example: a mask of 2 replaces whatever textRes was passed with defaultSyncTitle, and a
        // mask of 0 keeps the caller's value.
        if ((mask & 2) != 0) {
            textRes = ResourceIds.defaultSyncTitle;
        }
        notifier.showSyncNotification(context, textRes);
    }

    public final void showSyncNotification(Context context, int textRes) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Request code 10 is distinct from the restart notification's 11, so the two
        // PendingIntents do not replace each other.
        showNotification(context, 8133, 10, ResourceIds.syncTitle, textRes);
    }

    public final void cancelSyncNotification(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A missing notification service makes cancel a silent no-op.
        Object systemService = context.getSystemService("notification");
        NotificationManager manager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
        if (manager == null) {
            return;
        }
        try {
            manager.cancel(8133);
        } catch (Throwable error) {
        }
    }

    public final void showRestartNotification(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (restartShown) {
            return;
        }
        // Set before posting, so a missing service or launch intent still blocks later attempts
        // until hideRestartNotification runs.
        restartShown = true;
        showNotification(context, 8134, 11, ResourceIds.restartTitle, ResourceIds.restartText);
    }

    public final void hideRestartNotification(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (restartShown) {
            // Cleared before the manager is checked, so the flag resets even when nothing can be
            // cancelled.
            restartShown = false;
            Object systemService = context.getSystemService("notification");
            NotificationManager manager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (manager == null) {
                return;
            }
            try {
                manager.cancel(8134);
            } catch (Throwable error) {
            }
        }
    }

    private final void showNotification(Context context, int id, int requestCode, int titleRes, int textRes) {
        Object systemService = context.getSystemService("notification");
        NotificationManager manager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
        if (manager == null) {
            return;
        }
        // Re-creating an existing channel on each call keeps one channel and refreshes its name and
        // description.
        NotificationChannel channel = new NotificationChannel("unic-background-sync-restart", context.getString(ResourceIds.restartChannelName), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(ResourceIds.restartChannelDescription));
        manager.createNotificationChannel(channel);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent no notification is posted, although the channel has already been
        // created above.
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the same channel id created above; the title and text resource ids are resolved at
        // build time.
        Notification notification = new NotificationCompat.Builder(context, "unic-background-sync-restart").setContentTitle(context.getString(titleRes)).setContentText(context.getString(textRes)).setSmallIcon(android.R.drawable.stat_notify_sync).setContentIntent(contentIntent).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        try {
            manager.notify(id, notification);
        } catch (Throwable error) {
        }
    }
}
