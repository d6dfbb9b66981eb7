/*
 * Application that sets up React Native only outside the ":sync" process. In that process onCreate
 * returns early and configuration changes are not forwarded. The lazily created React host throws
 * if it is first requested there.
 */
package app.prinenor.android

import E5.d_2
import S8.a_2
import S8.h_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.H_2
import com.facebook.react.g_2
import com.facebook.react.s_2
import com.facebook.react.v_2
import java.util.Locale

class MainApplication : Application(), s_2 {

    private val reactHost: v_2 by lazy { createReactHost() }

    // True when running in the app's ":sync" process.
    private fun isSyncProcess(): Boolean {
        return Application.getProcessName() == packageName + ":sync"
    }

    private fun createReactHost(): v_2 {
        if (isSyncProcess()) {
            throw IllegalStateException("React Native is only available in the application process")
        }
        val applicationContext = applicationContext
        val packages = g_2(this).a()
        return h_2.b(applicationContext, packages)
    }

    override fun b(): v_2 {
        return reactHost
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isSyncProcess()) {
            a_2.c(this, newConfig)
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (isSyncProcess()) {
            return
        }
        val entryPoint = com.facebook.react.defaults.a_2
        // The uppercased "stable" is looked up among the d_2 constants. If there is no match,
        // d_2.STABLE is used.
        val releaseLevel = try {
            d_2.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            d_2.STABLE
        }
        // The release level is set on the entry point before H_2.a and a_2.b run.
        entryPoint.e(releaseLevel)
        H_2.a(this)
        a_2.b(this)
    }
}
