/*
 * Robolectric tests of two pieces of shared state: the device name kept by BackgroundSyncSettings
 * and the restart notification posted by BackgroundServiceNotifier.
 */
package app.prinenor.engine

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = BackgroundSyncSettings.instance

    @Test
    fun deviceNamesAreTrimmedAndBlankOnesDropped() {
        // Surrounding spaces are trimmed, and a name of only spaces reads back as null.
        settings.setDeviceName(context, "  Pixel  ")
        assertEquals("Pixel", settings.getDeviceName(context))
        settings.setDeviceName(context, "   ")
        assertNull(settings.getDeviceName(context))
    }

    @Test
    fun restartNotificationIsPostedOnceUntilHidden() {
        val system = context.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(system)
        val notifier = BackgroundServiceNotifier.instance
        notifier.showRestartNotification(context)
        assertEquals(context.getString(ResourceIds.restartTitle), shadowOf(manager.getNotification(8134)).contentTitle)
        // cancelAll removes the notification behind the notifier's back, and the notifier still
        // treats it as shown, so the next show posts nothing. Only hideRestartNotification lets it
        // post again.
        system.cancelAll()
        notifier.showRestartNotification(context)
        assertEquals(0, manager.allNotifications.size)
        notifier.hideRestartNotification(context)
        notifier.showRestartNotification(context)
        assertEquals(1, manager.allNotifications.size)
        // Hidden again so the shared notifier does not carry its shown state into other tests.
        notifier.hideRestartNotification(context)
    }
}
