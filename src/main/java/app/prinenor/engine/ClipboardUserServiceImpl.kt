/*
 * The privileged clipboard service that Shizuku runs for the app under the shell user, which may
 * read the clipboard while the app is in the background. It reads and sets the primary clip, copies
 * a clipped image into a file the app hands it, and lifts the background clipboard restriction for
 * the app through the app-ops service.
 */
package app.prinenor.engine

import android.app.AppOpsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.IBinder
import android.os.ParcelFileDescriptor
import org.json.JSONArray
import org.json.JSONObject

class ClipboardUserServiceImpl(private val context: Context) : ClipboardUserService.ClipboardUserServiceStub() {
    @Volatile
    private var engineHandle: IBinder? = null

    private val clipboard: ClipboardManager
        get() = context.getSystemService(ClipboardManager::class.java) ?: throw IllegalStateException("clipboard unavailable")

    override fun init(iBinder: IBinder?) {
        engineHandle = iBinder
    }

    override fun getPrimaryClipStamp(): String = ClipboardFingerprint.fingerprint(clipboard.primaryClip)

    override fun getPrimaryClipVersion(): String = "clip:${clipboard.primaryClip?.description?.timestamp ?: 0}"

    override fun getPrimaryClipJson(): String {
        val clip = clipboard.primaryClip ?: return JSONObject().put("items", JSONArray()).toString()
        val items = JSONArray()
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            items.put(
                JSONObject().put("text", item.text?.toString() ?: JSONObject.NULL)
                    .put("html", item.htmlText ?: JSONObject.NULL)
                    .put("uri", item.uri?.toString() ?: JSONObject.NULL),
            )
        }
        val mimes = JSONArray((0 until clip.description.mimeTypeCount).map { clip.description.getMimeType(it) })
        return JSONObject().put("label", clip.description.label?.toString() ?: JSONObject.NULL)
            .put("mimes", mimes).put("items", items).put("stamp", ClipboardFingerprint.fingerprint(clip)).toString()
    }

    /** Copies the clipped URI's content into [destination] and answers its MIME type. */
    override fun copyPrimaryClipToFile(destination: ParcelFileDescriptor?, hintMime: String?): String {
        val target = destination ?: throw IllegalArgumentException("no destination")
        val uri = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            ?: throw IllegalStateException("the clip holds no content")
        ParcelFileDescriptor.AutoCloseOutputStream(target).use { output ->
            context.contentResolver.openInputStream(uri)?.use { it.copyTo(output) } ?: throw IllegalStateException("clip content unavailable")
        }
        return context.contentResolver.getType(uri) ?: hintMime ?: "application/octet-stream"
    }

    override fun setPrimaryClipText(label: String?, text: String?): String {
        val clip = ClipData.newPlainText(label ?: "Unic", text.orEmpty())
        val writeId = ClipboardFingerprint.withWriteId(clip)
        clipboard.setPrimaryClip(clip)
        return writeId
    }

    override fun resolveBackgroundClipboardRestriction(): Boolean = runCatching {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        AppOpsManager::class.java
            .getMethod("setMode", String::class.java, Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType)
            .invoke(appOps, "android:read_clipboard", context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        true
    }.getOrDefault(false)

    override fun destroy() {
        engineHandle = null
    }
}
