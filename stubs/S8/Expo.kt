/*
 * Stand-in for Expo's Android glue under shortened names (Expo is the host that loads this app's
 * native module and is not part of this project): o is ReactActivityDelegateWrapper, which hands
 * every call on to the delegate it wraps; a_2 is ApplicationLifecycleDispatcher (b: the application
 * was created; c: its configuration changed); h_2 is ExpoReactHostFactory (b: the React host for the
 * app's packages).
 */
package S8

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.n_2
import com.facebook.react.q_2
import com.facebook.react.v_2

class o(
    activity: n_2,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: q_2,
) : q_2(activity, delegate.mainComponentName) {
    override val reactHost: v_2? get() = delegate.reactHost

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onResume() = delegate.onResume()

    override fun onPause() = delegate.onPause()

    override fun onDestroy() = delegate.onDestroy()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)

    override fun onBackPressed() = delegate.onBackPressed()

    override fun x() = delegate.x()
}

object a_2 {
    @Volatile
    var createdApplication: Application? = null
        private set

    fun b(application: Application) {
        createdApplication = application
    }

    fun c(application: Application, newConfig: Configuration) {}
}

object h_2 {
    fun b(context: Context, packages: List<Any>): v_2 = v_2(context, packages)
}
