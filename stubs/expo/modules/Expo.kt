/*
 * Stand-in for Expo's Android glue (Expo is the host that loads this app's native module and is
 * not part of this project): ReactActivityDelegateWrapper, which hands every call on to the
 * delegate it wraps; ApplicationLifecycleDispatcher, told when the application is created and when
 * its configuration changes; ExpoReactHostFactory, which gives the React host for the app's
 * packages.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override val reactHost: ReactHost? get() = delegate.reactHost

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onResume() = delegate.onResume()

    override fun onPause() = delegate.onPause()

    override fun onDestroy() = delegate.onDestroy()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)

    override fun onBackPressed() = delegate.onBackPressed()

    override fun unloadApp() = delegate.unloadApp()
}

object ApplicationLifecycleDispatcher {
    @Volatile
    var createdApplication: Application? = null
        private set

    fun onApplicationCreate(application: Application) {
        createdApplication = application
    }

    fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
    fun getDefaultReactHost(context: Context, packages: List<Any>): ReactHost = ReactHost(context, packages)
}
