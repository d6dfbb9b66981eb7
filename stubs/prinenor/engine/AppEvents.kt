/*
 * Stand-in for the native engine library's app event bridge (package prinenor.engine; the product's
 * native core is not part of this project): holds the callbacks the app registers for engine
 * events, clipboard events and foreground events, and the app's context, which it takes from the
 * running application as the library does when it is loaded (the resumed activity while there is
 * one).
 */
package prinenor.engine

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import org.json.JSONObject

/** A foreground event the engine raises; it serializes itself. */
class ForegroundEvent(val kind: String, val detail: String) {
    fun toJson(): String = JSONObject().put("kind", kind).put("detail", detail).toString()
}

object AppEvents {
    @Volatile internal var onEvent: ((String, String) -> Unit)? = null
    @Volatile internal var onClipboardEvent: ((String, String, String, String) -> Unit)? = null
    @Volatile internal var onForegroundEvent: ((ForegroundEvent) -> Unit)? = null
    @Volatile private var application: Application? = null
    @Volatile private var resumed: Activity? = null

    fun setOnEventCallback(callback: (String, String) -> Unit) {
        onEvent = callback
    }

    fun setOnClipboardEventCallback(callback: (String, String, String, String) -> Unit) {
        onClipboardEvent = callback
    }

    fun setOnForegroundEventCallback(callback: (ForegroundEvent) -> Unit) {
        onForegroundEvent = callback
    }

    fun getAppContext(): Context? {
        val app = application ?: currentApplication()?.also { app ->
            application = app
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) { resumed = activity }
                override fun onActivityPaused(activity: Activity) { if (resumed === activity) resumed = null }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
        return resumed ?: app
    }

    private fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }.getOrNull()
}
