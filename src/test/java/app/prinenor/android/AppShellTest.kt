/*
 * Robolectric tests of the application and the main activity. They check which process builds the
 * React host, how the splash screen holds the first draw, and how back behaves at different API
 * levels. They also check that the UI is released while background sync runs and rebuilt when the
 * user returns. The engine service registered per instance and the sync controller state are
 * global. The After method therefore turns sync off, drops pending work, destroys the service and
 * shuts the clipboard host down, so no test leaks state into the next.
 */
package app.prinenor.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.prinenor.engine.BackgroundSyncController
import app.prinenor.engine.BackgroundSyncService
import app.prinenor.engine.BackgroundSyncSettings
import app.prinenor.engine.ClipboardEngineHost
import app.prinenor.engine.awaitMain
import app.prinenor.engine.SplashScreenController
import app.prinenor.engine.registerEngineService
import com.facebook.react.ReactNativeApplicationEntryPoint
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    private val engineService = registerEngineService()

    @After
    fun reset() {
        BackgroundSyncController.setEnabled(false)
        BackgroundSyncController.clearPendingWork(this)
        engineService.destroy()
        ClipboardEngineHost.shutdown(app)
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; the splash fallback
     * and the release timers fire this way.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The first child of the content frame; the release test reads it to see what the activity
     * shows once the UI is gone.
     */
    private fun contentChild(activity: MainActivity): View = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun applicationStartsTheHostOutsideTheSyncProcessOnly() {
        assertEquals(com.facebook.react.common.ReleaseLevel.STABLE, com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.releaseLevel)
        assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
        assertSame(app, expo.modules.ApplicationLifecycleDispatcher.createdApplication)
        assertNotNull(app.reactHost)

        // A second MainApplication in a process named with the :sync suffix must leave the entry
        // point loaded by the first application and must throw IllegalStateException when asked
        // for a React host.
        ShadowApplication.setProcessName(app.packageName + ":sync")
        val syncApp = MainApplication()
        // attachBaseContext is protected, so it is called by reflection to give the new instance a
        // base context before onCreate.
        ReflectionHelpers.callInstanceMethod<Unit>(
            syncApp, "attachBaseContext", ReflectionHelpers.ClassParameter(Context::class.java, app.baseContext),
        )
        syncApp.onCreate()
        assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
        try {
            syncApp.reactHost
            fail("host created in the sync process")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun splashStaysUntilTheModuleDismissesItOrTheFallbackTimerAndBackMovesTheTaskBackUpToApi30() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("main", activity.reactActivityDelegate!!.mainComponentName)
        // dispatchOnPreDraw is true while a listener (the splash's keep condition) cancels the draw.
        assertFalse(activity.findViewById<View>(android.R.id.content)!!.viewTreeObserver.dispatchOnPreDraw())

        // The static dismissed flag is reset so the splash installed on the plain activity starts
        // out undismissed.
        ReflectionHelpers.setStaticField(SplashScreenController::class.java, "dismissed", false)
        val plain = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).create().get()
        SplashScreenController.INSTANCE.install(plain)
        val content = plain.findViewById<View>(android.R.id.content)!!
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        // Nothing dismisses the splash on the plain activity, so after 4.5 seconds of looper time
        // the fallback timer must have released the draw.
        idle(4_500)
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())

        // At SDK_INT 30 back must move the task to the back rather than finish the activity. The
        // finally block restores 35, and at that level the next back press finishes the activity.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            @Suppress("DEPRECATION")
            activity.onBackPressed()
            assertFalse(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun uiIsReleasedWhileSyncRunsAfterStopAndIdleAndRecreatedOnReturn() {
        BackgroundSyncSettings.instance.setEnabled(app, true)
        // Android runs the sync service; when the app opens, the module reads that it runs and
        // enables the release.
        BackgroundSyncService.running = false
        // The service is started by hand with ACTION_START so the module finds it running when the
        // activity is set up.
        val sync = Robolectric.buildService(BackgroundSyncService::class.java).create()
        sync.get().onStartCommand(Intent(BackgroundSyncService.ACTION_START), 0, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val host = app.reactHost
        // The release depends on the sync controller being enabled, so the test waits for its
        // static flag first.
        awaitMain { ReflectionHelpers.getStaticField<Boolean>(BackgroundSyncController::class.java, "syncControllerEnabled") }
        var checks = 0
        // Work that is idle when the release is decided and busy afterwards, so the process stays
        // (registered after the module's own, which it replaces).
        BackgroundSyncController.registerPendingWork(this) { checks++ > 0 }

        // An outstanding activity result holds the UI, so the React context is still there five
        // seconds after stop.
        val picker = Intent(Intent.ACTION_GET_CONTENT)
        activity.startActivityForResult(picker, 7, null)
        controller.pause().stop()
        idle(5_000)
        assertNotNull("a pending result holds the release", host.currentReactContext)
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null)
        // Once the result arrives, the activity comes back and stops again. One second later the
        // React context is gone and the content is no longer a FrameLayout.
        controller.restart().resume().pause().stop()
        idle(1_000)
        assertNull(host.currentReactContext)
        assertFalse(contentChild(activity) is FrameLayout)
        // Restarting after the release recreates the activity through a configuration change and
        // brings the React context back.
        controller.restart()
        idle(0)
        assertTrue("recreated", activity.isDestroyed && activity.isChangingConfigurations)
        assertNotNull(host.currentReactContext)
        // An end without this flag is recorded as system_restart and posts the restart
        // notification, as the service tests show.
        BackgroundSyncService.stoppedByUser = true
        sync.destroy()
        BackgroundSyncSettings.instance.setEnabled(app, false)
    }
}
