/*
 * Stand-in for React Native's Android host (React Native is the host that loads this app and is
 * not part of this project): ReactActivity, an androidx FragmentActivity whose delegate (made by
 * createReactActivityDelegate) loads the app and reports the activity's life to the React host;
 * ReactActivityDelegate; ReactApplication, which gives the host; ReactHost, which makes the React
 * context and Expo's app context with its modules on start, for the activity that loads the app;
 * PackageList; and the entry point that loads React Native. There is no JavaScript runtime: the
 * JavaScript side's calls reach the modules through the host's app context.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext

class ReactContext(base: Context) : ContextWrapper(base)

interface ReactApplication {
    val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
    @Volatile
    var loadedBy: Application? = null
        private set

    @JvmStatic
    fun loadReactNative(application: Application) {
        loadedBy = application
    }
}

class PackageList(private val application: Application) {
    val packages: List<Any> get() = listOf(ExpoModulesPackage())
}

class ReactHost(private val context: Context, private val packages: List<Any>) {
    @Volatile
    var appContext: AppContext? = null
        private set
    private var reactContext: ReactContext? = null
    private var resumedActivity: Activity? = null

    /** The JavaScript side's event listener, handed to the app context when it is made. */
    @Volatile
    var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

    val currentReactContext: ReactContext? get() = reactContext

    /** The modules are created with [activity], which loads the app, as their current activity. */
    fun start(activity: Activity) {
        if (reactContext != null) return
        val created = ReactContext(context.applicationContext)
        reactContext = created
        val modules = packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.moduleClassNames }
        appContext = AppContext(created, modules).also {
            it.currentActivity = activity
            it.eventListener = eventListener
            it.onCreate()
        }
        resumedActivity?.let { appContext?.onHostResume(it) }
    }

    fun onHostResume(activity: Activity) {
        resumedActivity = activity
        appContext?.onHostResume(activity)
    }

    fun onHostPause(activity: Activity) {
        if (resumedActivity === activity) resumedActivity = null
        appContext?.onHostPause()
    }

    fun onHostDestroy(activity: Activity) {
        if (appContext?.currentActivity === activity) appContext?.currentActivity = null
    }

    fun onNewIntent(intent: Intent) {
        appContext?.onNewIntent(intent)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        appContext?.onActivityResult(activity, requestCode, resultCode, data)
    }

    /** Tears the React context and its modules down; [onDestroyFinished] runs on the main thread. */
    fun destroy(reason: String, exception: Exception?, onDestroyFinished: (Boolean) -> Unit) {
        appContext?.onDestroy()
        appContext = null
        reactContext = null
        Handler(Looper.getMainLooper()).post { onDestroyFinished(true) }
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity?, val mainComponentName: String?) {
    var rootView: View? = null
        private set

    open val reactHost: ReactHost?
        get() = activity?.reactHost

    /** Loads the app named [mainComponentName] into a root view. */
    open fun onCreate(savedInstanceState: Bundle?) {
        val host = reactHost ?: return
        val activity = activity ?: return
        host.start(activity)
        rootView = FrameLayout(activity).also { activity.setContentView(it) }
    }

    open fun onResume() {
        activity?.let { reactHost?.onHostResume(it) }
    }

    open fun onPause() {
        activity?.let { reactHost?.onHostPause(it) }
    }

    open fun onDestroy() {
        activity?.let { reactHost?.onHostDestroy(it) }
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activity?.let { reactHost?.onActivityResult(it, requestCode, resultCode, data) }
    }

    open fun onNewIntent(intent: Intent): Boolean {
        val host = reactHost ?: return false
        host.onNewIntent(intent)
        return true
    }

    /** JavaScript handles no back press here, so the activity's default handling runs. */
    open fun onBackPressed(): Boolean = false

    /** Unloads the app: the root view is dropped and the host hears that the activity is gone. */
    open fun unloadApp() {
        rootView = null
        onDestroy()
    }
}

abstract class ReactActivity : FragmentActivity() {
    private var delegate: ReactActivityDelegate? = null

    val reactActivityDelegate: ReactActivityDelegate? get() = delegate

    val reactHost: ReactHost? get() = (application as? ReactApplication)?.reactHost

    protected open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, null)

    /** The default back handling, when JavaScript does not take the back press. */
    open fun invokeDefaultOnBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
    }

    override fun onResume() {
        super.onResume()
        delegate?.onResume()
    }

    override fun onPause() {
        super.onPause()
        delegate?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        if (delegate?.onNewIntent(intent) != true) super.onNewIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (delegate?.onBackPressed() != true) invokeDefaultOnBackPressed()
    }
}
