/*
 * Restarts background sync without UI after a reboot or an app update. It acts only when sync is
 * enabled, the last stop reason is not one that blocks restart, the foreground-notification
 * setting is on and, on Android 13 and later, notification permission is granted.
 */
package app.prinenor.engine

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

class BootRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        val shouldRecover = when (action) {
            Intent.ACTION_BOOT_COMPLETED -> true
            Intent.ACTION_MY_PACKAGE_REPLACED -> true
            else -> false
        }
        if (!shouldRecover) return

        if (!BackgroundSyncSettings.instance.isEnabled(context)) {
            return
        }
        val stopAllowsRestart = !BackgroundServiceStopStore.instance.stopReasons
            .contains(BackgroundServiceStopStore.instance.getLastStopReason(context))

        if (!stopAllowsRestart || !BackgroundSyncSettings.instance.isForegroundNotification(context)) {
            return
        }

        // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so only newer
        // versions check it.
        val hasNotificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!hasNotificationPermission) {
            return
        }

        try {
            Log.i(TAG, "Attempting headless background sync recovery on $action")
            // The service checks its own settings and stop reason again for this headless start.
            BackgroundSyncService.startService(context, launchedFromHeadlessRecovery = true)
        } catch (throwable: RuntimeException) {
            // A refused start is recorded as start_denied, and the restart notification is shown
            // instead.
            Log.w(TAG, "Direct recovery start refused on $action: ${throwable.javaClass.simpleName}")
            BackgroundServiceStopStore.instance.recordStop(context, "start_denied")
            BackgroundServiceNotifier.instance.showRestartNotification(context)
        }
    }

    private companion object {
        const val TAG = "UnicBootRecovery"
    }
}
