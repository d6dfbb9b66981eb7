/*
 * Stand-in for Shizuku, another app (absent here) that runs an app's "user service" under the shell
 * user. Whether it is installed is the package manager's business (the start's `shizuku` line
 * installs it); this object plays its answers: it grants or refuses its permission as it is set to,
 * and once granted creates the user service that the app names, in this process, and hands back
 * its binder.
 */
package shizuku

import android.content.Context
import android.os.IBinder

object Shizuku {
    /** What Shizuku answers when the app asks for its permission. */
    @Volatile
    var grants = false

    @Volatile
    private var granted = false

    /** Asks for the permission; the answer comes to [onResult]. */
    fun requestPermission(onResult: (Boolean) -> Unit) {
        granted = grants
        onResult(granted)
    }

    /** Creates [serviceClass] with the app's [context] and hands its binder to [onConnected]. */
    fun bindUserService(context: Context, serviceClass: Class<out IBinder>, onConnected: (IBinder) -> Unit) {
        check(granted) { "Shizuku permission is not granted" }
        onConnected(serviceClass.getConstructor(Context::class.java).newInstance(context))
    }
}
