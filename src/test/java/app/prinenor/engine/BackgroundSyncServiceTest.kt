/*
 * Robolectric tests of BackgroundSyncService's start commands and stop reasons, its restart
 * notification, and the start triggered by the boot and package-replaced broadcasts. start()
 * builds the service once per test and reuses it, so several commands in one test reach the same
 * instance. The settings and the stop store are shared singletons. tearDown therefore marks the
 * stop as the user's, destroys the service, hides the restart notification and unpauses, so the
 * next test starts clean.
 */
package app.prinenor.engine

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = BackgroundSyncSettings.instance
    private val stops = BackgroundServiceStopStore.instance
    private var controller: ServiceController<BackgroundSyncService>? = null

    @After
    fun tearDown() {
        // Setting this before destroy keeps the teardown from counting as an unexpected end, which
        // would record system_restart and post the restart notification.
        BackgroundSyncService.stoppedByUser = true
        controller?.destroy()
        BackgroundServiceNotifier.instance.hideRestartNotification(context)
        settings.setPaused(false)
    }

    private fun start(action: String?): Int {
        val service = controller ?: Robolectric.buildService(BackgroundSyncService::class.java).create().also { controller = it }
        // A null action sends a null Intent, as Android does when it restarts a sticky service.
        return service.get().onStartCommand(action?.let(::Intent), 0, 1)
    }

    private val service get() = shadowOf(controller!!.get())

    @Test
    fun startEntersTheForegroundWithPauseAndStopActionsAndTakesTheMulticastLock() {
        assertEquals(Service.START_STICKY, start(BackgroundSyncService.ACTION_START))
        val notification = service.lastForegroundNotification!!
        assertEquals(listOf(context.getString(ResourceIds.clipboardSyncText), context.getString(ResourceIds.clipboardSyncSummary)),
            notification.actions.map { it.title.toString() })
        assertTrue(BackgroundSyncService.running)
        assertTrue(BackgroundSyncService.multicastHeld)
    }

    @Test
    fun pauseAndStopRecordTheirReasonsAndStopTurnsTheSettingOff() {
        settings.setEnabled(context, true)
        start(BackgroundSyncService.ACTION_START)
        // A temp stop returns START_NOT_STICKY, keeps the setting on but paused, and stops the
        // service itself. A later stop turns both the setting and the pause off.
        assertEquals(Service.START_NOT_STICKY, start(BackgroundSyncService.ACTION_TEMP_STOP))
        assertEquals("user_pause", stops.getLastStopReason(context))
        assertTrue(settings.isPaused() && settings.isEnabled(context))
        assertTrue(service.isStoppedBySelf)
        start(BackgroundSyncService.ACTION_STOP)
        assertEquals("user_stop", stops.getLastStopReason(context))
        assertFalse(settings.isEnabled(context) || settings.isPaused())
        assertFalse(BackgroundSyncService.running)
    }

    @Test
    fun headlessRestartFollowsSettingsAndTheLastStopReason() {
        // With sync disabled, a restart with a null intent stops the service itself and is not
        // sticky.
        assertEquals(Service.START_NOT_STICKY, start(null))
        assertTrue(service.isStoppedBySelf)
        settings.setEnabled(context, true)
        stops.recordStop(context, "user_stop")
        // Headless recovery is refused after a user stop but accepted after system_restart.
        // Accepting it clears the stored reason and sets headless_recovery in the status.
        assertEquals(Service.START_NOT_STICKY, start(BackgroundSyncService.ACTION_HEADLESS_RECOVERY))
        stops.recordStop(context, "system_restart")
        assertEquals(Service.START_STICKY, start(BackgroundSyncService.ACTION_HEADLESS_RECOVERY))
        assertTrue(BackgroundSyncService.running)
        assertNull(stops.getLastStopReason(context))
        assertTrue(org.json.JSONObject(ClipboardEngineHost.getBackgroundSyncStatus(context)).getBoolean("headless_recovery"))
    }

    @Test
    fun unexpectedEndPostsTheRestartNotification() {
        start(BackgroundSyncService.ACTION_START)
        // Destroying without stoppedByUser counts as an unexpected end, so the reason becomes
        // system_restart and notification 8134 is posted.
        controller!!.destroy()
        // Cleared so tearDown does not destroy the same controller a second time.
        controller = null
        assertEquals("system_restart", stops.getLastStopReason(context))
        assertNotNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(8134))
    }

    @Test
    fun bootRecoveryStartsTheServiceHeadlessOnlyWhenAllowed() {
        // The permission is granted first, so only the settings and the stop reason decide whether
        // the broadcasts start the service.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        context.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(context).nextStartedService)
        settings.setEnabled(context, true)
        stops.recordStop(context, "user_pause")
        context.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        // A user pause also blocks recovery; only system_restart, here after the package is
        // replaced, starts the service with the headless recovery action.
        assertNull(shadowOf(context).nextStartedService)
        stops.recordStop(context, "system_restart")
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BackgroundSyncService.ACTION_HEADLESS_RECOVERY, shadowOf(context).nextStartedService.action)
    }
}
