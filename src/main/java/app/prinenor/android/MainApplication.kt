/*
 * Application that sets up React Native only outside the ":sync" process. In that process onCreate
 * returns early and configuration changes are not forwarded. The lazily created React host throws
 * if it is first requested there.
 */
package app.prinenor.android

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

    override val reactHost: ReactHost by lazy { createReactHost() }

    // True when running in the app's ":sync" process.
    private fun isSyncProcess(): Boolean {
        return Application.getProcessName() == packageName + ":sync"
    }

    private fun createReactHost(): ReactHost {
        if (isSyncProcess()) {
            throw IllegalStateException("React Native is only available in the application process")
        }
        val packages = PackageList(this).packages
        return ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isSyncProcess()) {
            ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (isSyncProcess()) {
            return
        }
        val entryPoint = DefaultNewArchitectureEntryPoint
        // The uppercased "stable" is looked up among the ReleaseLevel constants. If there is no
        // match, ReleaseLevel.STABLE is used.
        val releaseLevel = try {
            ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
        }
        // The release level is set on the entry point before React Native is loaded and Expo hears
        // of the application.
        entryPoint.releaseLevel = releaseLevel
        loadReactNative(this)
        ApplicationLifecycleDispatcher.onApplicationCreate(this)
    }
}
