/*
 * Stand-in for AndroidX's androidx.core.app.NotificationCompat under a cut package: its Builder is
 * the real builder with the shortened member names that the code calls, each handing on to the
 * real setter.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {
    private NotificationCompat() {}

    public static class Builder extends androidx.core.app.NotificationCompat.Builder {
        private int foregroundServiceBehavior;

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        /** setContentTitle */
        public Builder i(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setContentText */
        public Builder h(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** setSmallIcon */
        public Builder q(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setContentIntent */
        public Builder g(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** setAutoCancel */
        public Builder e(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** setPriority */
        public Builder o(int priority) {
            setPriority(priority);
            return this;
        }

        /** setOngoing */
        public Builder m(boolean ongoing) {
            setOngoing(ongoing);
            return this;
        }

        /** setOnlyAlertOnce */
        public Builder n(boolean onlyAlertOnce) {
            setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** setSilent */
        public Builder p(boolean silent) {
            setSilent(silent);
            return this;
        }

        /**
         * setForegroundServiceBehavior; this androidx.core (the newest that links against API 29)
         * predates it, so build hands it on to the platform builder from API 31.
         */
        public Builder k(int behavior) {
            foregroundServiceBehavior = behavior;
            return this;
        }

        /** addAction */
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
            return this;
        }

        /** build */
        public Notification b() {
            return build();
        }

        @Override
        public Notification build() {
            Notification notification = super.build();
            if (Build.VERSION.SDK_INT >= 31 && foregroundServiceBehavior != 0) {
                notification = Notification.Builder.recoverBuilder(mContext, notification)
                        .setForegroundServiceBehavior(foregroundServiceBehavior)
                        .build();
            }
            return notification;
        }
    }
}
