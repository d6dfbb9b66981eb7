/*
 * Stand-in for AndroidX's androidx.core.app.NotificationCompat under a cut package: its Builder is
 * the real builder with setForegroundServiceBehavior, which this androidx.core (the newest that
 * links against API 29) predates. The setters that the sync notification chains before it return
 * this builder; build hands the behavior on to the platform builder from API 31.
 */
package compat;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {
    private NotificationCompat() {}

    public static class Builder extends androidx.core.app.NotificationCompat.Builder {
        private int foregroundServiceBehavior;

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(CharSequence text) {
            super.setContentText(text);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            super.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public Builder setSilent(boolean silent) {
            super.setSilent(silent);
            return this;
        }

        public Builder setForegroundServiceBehavior(int behavior) {
            foregroundServiceBehavior = behavior;
            return this;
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
