/*
 * Stand-in for the native engine library's app event bridge (package prinenor.engine; the product's
 * native core is not part of this project): holds the callbacks the app registers for engine
 * events, clipboard events and foreground events, and the app's context, which it takes from the
 * running application (the resumed activity while there is one).
 */
package prinenor.engine

import android.app.Activity
import android.app.Application
import android.content.Context
import org.json.JSONObject

/** A foreground event the engine raises; it serializes itself. */
class ForegroundEvent(val kind: String, val detail: String) {
    fun toJson(): String = JSONObject().put("kind", kind).put("detail", detail).toString()
}

object AppEvents {
    @Volatile internal var onEvent: ((String, String) -> Unit)? = null
    @Volatile internal var onClipboardEvent: ((String, String, String, String) -> Unit)? = null
    @Volatile internal var onForegroundEvent: ((ForegroundEvent) -> Unit)? = null

    fun setOnEventCallback(callback: (String, String) -> Unit) {
        onEvent = callback
    }

    fun setOnClipboardEventCallback(callback: (String, String, String, String) -> Unit) {
        onClipboardEvent = callback
    }

    fun setOnForegroundEventCallback(callback: (ForegroundEvent) -> Unit) {
        onForegroundEvent = callback
    }

    /** The resumed activity while there is one, else the application. */
    fun getAppContext(): Context? = runCatching { resumedActivity() }.getOrNull() ?: currentApplication()

    /** Read from the app's own activity records, so that activities are followed from the app's start. */
    private fun resumedActivity(): Activity? {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        return records.values.firstNotNullOfOrNull { record ->
            (record!!.javaClass.getDeclaredField("activity").apply { isAccessible = true }.get(record) as Activity?)?.takeIf { it.isResumed }
        }
    }

    private fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }.getOrNull()
}
