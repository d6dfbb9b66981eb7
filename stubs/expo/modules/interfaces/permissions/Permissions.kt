/*
 * Stand-in for Expo's permission interfaces (expo.modules.interfaces.permissions; Expo is the host
 * that loads this app's native module and is not part of this project). The host's Permissions
 * answers from the grants the app holds; a request is answered with the statuses that a run has set
 * for it (as the user would in the system dialog), denied where none was set.
 */
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
    fun onResult(result: Map<String, PermissionsResponse>)
}

open class Permissions(private val context: Context) {
    /** What the user answers when asked for a permission. */
    val answers = mutableMapOf<String, PermissionsStatus>()

    fun hasGrantedPermissions(vararg permissions: String): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String) {
        listener.onResult(permissions.associateWith { PermissionsResponse(answers[it] ?: PermissionsStatus.DENIED) })
    }
}
