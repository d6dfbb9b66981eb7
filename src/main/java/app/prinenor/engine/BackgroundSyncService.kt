/*
 * Keeps clipboard sync running as a foreground service. onStartCommand sorts each start into a
 * full stop, a pause, an unknown-action start or the shared start path; the shared path can also
 * be a headless restart checked against stored settings. After entering the foreground with the
 * connected-device type, background work notifies the host and takes a multicast lock. The
 * companion flags running, multicastHeld and stoppedByUser are shared with other code, and each
 * change is forwarded to ClipboardEngineHost. stoppedByUser decides whether onDestroy treats the
 * end as deliberate or records system_restart and posts a restart notification.
 */
package app.prinenor.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import compat.NotificationCompat

/**
 * 前台同步服务。
 *
 * 持有 mDNS 接收所需的 MulticastLock，并把运行状态通知给 [ClipboardEngineHost]。
 * 系统以空 Intent 重新拉起本服务或收到无头恢复请求时，[onStartCommand] 会在无 UI 的情况下恢复同步。
 */
class BackgroundSyncService : Service() {
    /**
     * Kept so releaseMulticastLock can release the same instance; null while nothing is held or
     * when acquiring failed.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Makes startBackgroundWork and stopBackgroundWork idempotent, so repeated start commands do
     * not notify the host twice, and destroying a service that never started its work does
     * nothing.
     */
    private var foregroundStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BackgroundSyncService created (pid=${Process.myPid()})")
        // Marked on every creation, whether the app, boot recovery or the system started the
        // service.
        StartupTracker.INSTANCE.markRestoreRequested()
        // The channels must exist before any startForeground call in onStartCommand posts to
        // CHANNEL_ID.
        createNotificationChannels()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground service timeout callback (type=$fgsType); stopping gracefully")
        // Set before stopSelf so the later onDestroy treats this as a deliberate stop and posts no
        // restart notification.
        stoppedByUser = true
        BackgroundServiceStopStore.instance.recordStop(this, "system_timeout")
        BackgroundServiceNotifier.instance.showSyncNotification(this, ResourceIds.pauseTitle)
        stopForeground(STOP_FOREGROUND_REMOVE)
        setRunning(false)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(
            TAG,
            "onStartCommand (action=${action ?: "null"}, flags=$flags, startId=$startId, running=$running)",
        )
        when (action) {
            // These fall through to the shared start path below; a null action also covers the
            // null intent the system delivers when it recreates a START_STICKY service.
            ACTION_HEADLESS_RECOVERY, ACTION_START, null -> Unit
            // A full stop turns off the enabled setting and clears pause, so BootRecoveryReceiver,
            // which checks isEnabled, will not bring it back.
            ACTION_STOP -> {
                stoppedByUser = true
                // A service that is not yet running first enters the foreground once with the stop
                // text, then leaves it straight away.
                if (!running) {
                    startForegroundSafely(buildNotification(getString(ResourceIds.stopText)))
                }
                BackgroundSyncSettings.instance.setEnabled(this, false)
                BackgroundSyncSettings.instance.setPaused(false)
                BackgroundServiceStopStore.instance.recordStop(this, "user_stop")
                stopForeground(STOP_FOREGROUND_REMOVE)
                setRunning(false)
                ClipboardEngineHost.onStopRequested(this, "user_stop")
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after a deliberate
                // stop.
                return START_NOT_STICKY
            }
            // A pause differs from a stop only in leaving the enabled setting on, setting paused
            // and recording user_pause.
            ACTION_TEMP_STOP -> {
                stoppedByUser = true
                if (!running) {
                    startForegroundSafely(buildNotification(getString(ResourceIds.stopText)))
                }
                BackgroundSyncSettings.instance.setPaused(true)
                BackgroundServiceStopStore.instance.recordStop(this, "user_pause")
                stopForeground(STOP_FOREGROUND_REMOVE)
                setRunning(false)
                ClipboardEngineHost.onStopRequested(this, "user_pause")
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                // Unknown action: enter the foreground and start syncing right away
                if (!startForegroundSafely(buildNotification())) {
                    // A refused foreground start has already recorded start_denied and called
                    // stopSelf inside startForegroundSafely.
                    return START_NOT_STICKY
                }
                // Unlike the shared path, this branch leaves stoppedByUser, the sync notification
                // and the stored stop state as they were.
                startBackgroundWork()
                setRunning(true)
                return START_STICKY
            }
        }

        // A null intent or the recovery action means no UI asked for this start, so stored
        // settings decide whether to continue.
        val headlessRecovery = intent == null || action == ACTION_HEADLESS_RECOVERY

        if (headlessRecovery) {
            // Both the active setting and the foreground-notification setting must be true; if
            // either is false, the service ends here.
            val settingsSaysActive = BackgroundSyncSettings.instance.isActive(this) &&
                BackgroundSyncSettings.instance.isForegroundNotification(this)

            // Example: if the last recorded stop is a string listed in autoRestartBlockingReasons,
            // such as one left by a user stop, a sticky restart stops itself here instead of
            // resuming.
            if (!settingsSaysActive ||
                BackgroundServiceStopStore.instance.stopReasons
                    .contains(BackgroundServiceStopStore.instance.getLastStopReason(this))
            ) {
                stoppedByUser = true
                stopSelf()
                return START_NOT_STICKY
            }
        }

        if (!startForegroundSafely(buildNotification())) {
            if (headlessRecovery) {
                // Only headless starts post the restart notification when the foreground start is
                // refused.
                BackgroundServiceNotifier.instance.showRestartNotification(this)
            }
            return START_NOT_STICKY
        }
        // A successful foreground entry clears the deliberate-stop flag, the sync notification and
        // the stored stop reason. After that, an unexpected death is reported again.
        stoppedByUser = false
        BackgroundServiceNotifier.instance.cancelSyncNotification(this)
        BackgroundServiceStopStore.instance.clearStopState(this)
        startBackgroundWork()
        // The running change is published after the multicast lock has been attempted; the
        // headless mark follows after that.
        setRunning(true)
        if (headlessRecovery) {
            ClipboardEngineHost.markHeadlessRecovery(applicationContext)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Captured before setRunning(false) clears it. Only a service that was running and not
        // stopped on purpose counts as an unexpected death.
        val wasRunning = running
        Log.i(TAG, "BackgroundSyncService destroyed (wasRunning=$wasRunning, stoppedByUser=$stoppedByUser)")
        setRunning(false)
        if (!stoppedByUser && wasRunning) {
            Log.w(TAG, "Service destroyed unexpectedly; posting restart notification")
            BackgroundServiceStopStore.instance.recordStop(this, "system_restart")
            BackgroundServiceNotifier.instance.showRestartNotification(this)
        }
        // Releases the lock and tells the host that sync stopped; does nothing if background work
        // never started.
        stopBackgroundWork()
        // The flag lives in the companion and would otherwise carry over to the next service
        // instance.
        stoppedByUser = false
        super.onDestroy()
    }

    /**
     * Nothing is stopped here, so removing the app's task leaves sync running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i(TAG, "Task removed; keeping background sync service alive")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Channel names and descriptions come from string resources, so they are created again
        // after a locale change. Creating an existing channel again updates its name and
        // description.
        createNotificationChannels()
        if (running) {
            val manager = getSystemService(NotificationManager::class.java)
            // Posting again with the same id replaces the foreground notification with freshly
            // resolved text; any failure is ignored.
            runCatching { manager?.notify(NOTIFICATION_ID, buildNotification()) }
        }
    }

    // ---- Foreground notification ----

    private fun buildNotification(contentOverride: String? = null): Notification {
        // Tapping the notification opens the app's launch intent when the package has one;
        // otherwise the notification has no content intent.
        val pm = packageManager
        val launchIntent = pm.getLaunchIntentForPackage(packageName)
        val contentPendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Both actions point back at this service with their own request code, and
        // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent instead of creating another.
        val createStopIntent = { action: String, requestCode: Int ->
            PendingIntent.getService(
                this,
                requestCode,
                Intent(this, BackgroundSyncService::class.java).apply {
                    this.action = action
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val tempStopPendingIntent = createStopIntent(ACTION_TEMP_STOP, 2)
        val stopPendingIntent = createStopIntent(ACTION_STOP, 1)

        // Without an override, the text is the stopTitle string; the stop and pause branches pass
        // stopText instead.
        val text = contentOverride ?: getString(ResourceIds.stopTitle)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(ResourceIds.clipboardSyncTitle))
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)

        if (contentPendingIntent != null) {
            builder.setContentIntent(contentPendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder
            .addAction(0, getString(ResourceIds.clipboardSyncText), tempStopPendingIntent)
            .addAction(0, getString(ResourceIds.clipboardSyncSummary), stopPendingIntent)
            .build()
    }

    private fun createNotificationChannels() {
        // If no NotificationManager is available, no channels are created.
        val manager = getSystemService(NotificationManager::class.java) ?: return

        // The sync channel is low importance with no badge, while the restart channel is high
        // importance.
        val syncChannel = NotificationChannel(
            CHANNEL_ID,
            getString(ResourceIds.clipboardSyncTitle),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(ResourceIds.settingsTitle)
            setShowBadge(false)
        }

        val restartChannel = NotificationChannel(
            RESTART_CHANNEL_ID,
            getString(ResourceIds.restartChannelName),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(ResourceIds.restartChannelDescription)
        }

        manager.createNotificationChannels(listOf(syncChannel, restartChannel))
    }

    private fun startForegroundSafely(notification: Notification): Boolean {
        return try {
            // A RuntimeException thrown by the system here, such as a refused background
            // foreground start, is caught below.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            Log.i(TAG, "BackgroundSyncService entered foreground (notificationId=$NOTIFICATION_ID)")
            true
        } catch (throwable: RuntimeException) {
            Log.w(TAG, "startForeground refused: ${throwable.javaClass.simpleName}")
            // A refusal counts as a deliberate stop: it records start_denied, calls stopSelf and
            // returns false, so callers return START_NOT_STICKY.
            stoppedByUser = true
            setRunning(false)
            BackgroundServiceStopStore.instance.recordStop(this, "start_denied")
            stopSelf()
            false
        }
    }

    // ---- Background work ----

    private fun startBackgroundWork() {
        if (foregroundStarted) return
        foregroundStarted = true
        // The host hears that sync started before the multicast lock is attempted.
        ClipboardEngineHost.onSyncStarted(applicationContext)
        acquireMulticastLock()
    }

    private fun stopBackgroundWork() {
        if (!foregroundStarted) return
        foregroundStarted = false
        releaseMulticastLock()
        ClipboardEngineHost.onSyncStopped(applicationContext)
    }

    // ---- Multicast lock (mDNS 接收所需) ----

    private fun acquireMulticastLock() {
        // The earlier value is kept so onMulticastLockChanged fires only when multicastHeld
        // actually flips.
        val previous = multicastHeld
        val existing = multicastLock
        if (existing != null && existing.isHeld) {
            multicastHeld = true
            if (!previous) {
                ClipboardEngineHost.onMulticastLockChanged(applicationContext)
            }
            return
        }

        // If the WifiManager lookup or acquire throws, the failure is logged and lock stays null;
        // sync continues without the multicast lock.
        val lock = runCatching {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.createMulticastLock("prinenor-mdns").apply {
                // The lock is not reference-counted, so one release frees it however many times
                // acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        }.onFailure { throwable ->
            Log.w(TAG, "Multicast lock unavailable: ${throwable.javaClass.simpleName}")
        }.getOrNull()

        multicastLock = lock
        // Example: previous is false and acquire succeeds, so multicastHeld becomes true and the
        // host is notified once. If acquiring failed, both stay false and no callback fires.
        multicastHeld = lock?.isHeld == true
        if (previous != multicastHeld) {
            ClipboardEngineHost.onMulticastLockChanged(applicationContext)
        }
    }

    private fun releaseMulticastLock() {
        val previous = multicastHeld
        // Errors during release are swallowed; the field and flag are cleared either way.
        runCatching {
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        }
        multicastLock = null
        multicastHeld = false
        if (previous) {
            ClipboardEngineHost.onMulticastLockChanged(applicationContext)
        }
    }

    private fun setRunning(value: Boolean) {
        // Only real changes reach onSyncRunningChanged, so the several setRunning(false) calls on
        // stop paths and in onDestroy notify the host once.
        if (running == value) return
        running = value
        ClipboardEngineHost.onSyncRunningChanged(applicationContext, value)
    }

    companion object {
        private const val TAG = "UnicBgSyncService"
        const val CHANNEL_ID = "unic-background-sync"
        const val RESTART_CHANNEL_ID = "unic-background-sync-restart"
        const val NOTIFICATION_ID = 8132

        const val ACTION_START = "app.prinenor.engine.action.START"
        const val ACTION_STOP = "app.prinenor.engine.action.STOP"
        const val ACTION_TEMP_STOP = "app.prinenor.engine.action.TEMP_STOP"
        const val ACTION_HEADLESS_RECOVERY =
            "app.prinenor.engine.action.HEADLESS_RECOVERY"

        /** 同步服务当前是否在前台运行 */
        @Volatile
        var running: Boolean = false
            /**
             * Written by the service; in the app's process the module mirrors the status it reads
             * from the sync process. startService reads it to skip redundant starts.
             */
            internal set

        /** 是否正在持有 mDNS 接收所需的 MulticastLock */
        @Volatile
        var multicastHeld: Boolean = false
            /**
             * Written only by the lock helpers, which notify the host on each change.
             */
            private set

        /** 服务是否被有意停止（用户操作、超时或前台启动被拒）；为 true 时销毁不会发出重启通知 */
        @Volatile
        var stoppedByUser: Boolean = false

        fun startService(context: Context, launchedFromHeadlessRecovery: Boolean = false) {
            // Example: after a user pause, running is false, so the call goes on, clears the flag
            // and sends a new start intent.
            if (running && !stoppedByUser) return

            stoppedByUser = false
            val intent = Intent(context.applicationContext, BackgroundSyncService::class.java).apply {
                action = if (launchedFromHeadlessRecovery) {
                    ACTION_HEADLESS_RECOVERY
                } else {
                    ACTION_START
                }
            }
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }

        fun stopServiceWithReason(
            context: Context,
            reason: String,
        ) {
            // Set before stopService so onDestroy treats the stop as deliberate; the recorded
            // reason is later checked against autoRestartBlockingReasons.
            stoppedByUser = true
            BackgroundServiceStopStore.instance.recordStop(context, reason)
            context.applicationContext.stopService(
                Intent(context.applicationContext, BackgroundSyncService::class.java),
            )
        }

    }
}
