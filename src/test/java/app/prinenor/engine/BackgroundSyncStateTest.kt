package app.prinenor.engine

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = BackgroundSyncSettings.instance
    private val stopStore = BackgroundServiceStopStore.instance

    @Test
    fun settingsDefaultsRoundTripAndDeviceNameTrimming() {
        assertFalse(settings.isEnabled(context))
        assertTrue(settings.isBackgroundUpload(context) && settings.isAutomaticCapture(context))
        assertEquals(NetworkType.ANY, settings.getNetwork(context))
        assertEquals(EngineChannel.OVERLAY_POLLING, settings.getClipboardAccessMethod(context))
        settings.setEnabled(context, true)
        settings.setNetwork(context, NetworkType.WIFI)
        assertTrue(settings.isActive(context))
        settings.setPaused(true)
        assertFalse(settings.isActive(context))
        settings.setPaused(false)
        assertEquals(NetworkType.WIFI, settings.getNetwork(context))
        settings.setDeviceName(context, "  Pixel  ")
        assertEquals("Pixel", settings.getDeviceName(context))
        settings.setDeviceName(context, "   ")
        assertNull(settings.getDeviceName(context))
    }

    @Test
    fun stopStoreRecordsAndClears() {
        assertNull(stopStore.getLastStopReason(context))
        assertNull(stopStore.getLastStopAt(context))
        stopStore.recordStop(context, "user_pause")
        assertEquals("user_pause", stopStore.getLastStopReason(context))
        assertTrue(stopStore.getLastStopAt(context)!! > 0)
        assertTrue(stopStore.getStopReasons().contains("user_pause"))
        stopStore.clearStopState(context)
        assertNull(stopStore.getLastStopReason(context))
    }

    @Test
    fun restartNotificationIsPostedOnceUntilHidden() {
        val system = context.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(system)
        val notifier = BackgroundServiceNotifier.instance
        notifier.showRestartNotification(context)
        assertEquals(context.getString(ResourceIds.restartTitle), shadowOf(manager.getNotification(8134)).contentTitle)
        system.cancelAll()
        notifier.showRestartNotification(context)
        assertEquals(0, manager.allNotifications.size)
        notifier.hideRestartNotification(context)
        notifier.showRestartNotification(context)
        assertEquals(1, manager.allNotifications.size)
        notifier.hideRestartNotification(context)
    }
}
