/*
 * React Native host activity that forwards lifecycle events, result requests, new intents and
 * focus changes to a lazily built BackgroundSyncController. The controller is created on first use
 * with this activity and a callback to reactHost. Each request started for a result is registered
 * with it and removed when the result arrives.
 */
package app.prinenor.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.prinenor.engine.BackgroundSyncController
import app.prinenor.engine.SplashScreenController
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

    private val syncController: BackgroundSyncController by lazy {
        BackgroundSyncController(this) { reactHost }
    }

    protected fun getMainComponentName(): String {
        return "main"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        syncController.removeRequest(requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenController.INSTANCE.install(this)
        // Saved state is not passed on, so the superclass always starts without restored state.
        super.onCreate(null)
    }

    override fun onDestroy() {
        // The controller is stopped before the superclass tears down.
        syncController.onStop()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // When the controller consumes the intent by returning true, the superclass never sees it.
        if (!syncController.handleNewIntent(intent)) {
            super.onNewIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        syncController.onPaused()
    }

    override fun onStop() {
        super.onStop()
        syncController.onResumed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        syncController.updateFocus(hasFocus)
        super.onWindowFocusChanged(hasFocus)
    }

    override fun invokeDefaultOnBackPressed() {
        // Up to API 30 the task is moved to the background instead of being finished.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // If moving the task back fails, the superclass's default handling runs instead.
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
            return
        }
        super.invokeDefaultOnBackPressed()
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        val mainComponentName = getMainComponentName()
        val fabricEnabled = com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
        // Anonymous DefaultReactActivityDelegate built with the component name "main" and the
        // fabric flag. ReactActivityDelegateWrapper wraps it together with this activity and true.
        val delegate = object : DefaultReactActivityDelegate(this@MainActivity, mainComponentName, fabricEnabled) {}
        return ReactActivityDelegateWrapper(this, true, delegate)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        // The request is registered after the superclass call, keyed by requestCode, so that
        // onActivityResult can remove it.
        syncController.addRequest(intent, requestCode)
    }
}
