/*
 * Reads JSON metadata from a backup URI and settles the promise with a JSON string describing the
 * backup, or passes an error to promise.g. The two backup-specific exceptions map to fixed codes,
 * other coded exceptions pass through unchanged, and anything else is wrapped by wrapEngineError.
 */
package app.prinenor.engine

import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import org.json.JSONObject
import expo.modules.kotlin.Promise

internal class ResolveBackupInfoTask(
    private val module: EngineModule,
    private val uri: Uri,
    private val promise: Promise,
) : () -> Unit {
    override fun invoke() {
        try {
            val metadata = module.readJsonFromUri(uri)
            // Missing source fields become empty strings through optString, requires_unlock
            // defaults to false, and cancelled is always false on this path.
            val result = JSONObject()
                .put("cancelled", false)
                .put("source", metadata.optString("source"))
                .put("source_kind", metadata.optString("source_kind"))
                .put("requires_unlock", metadata.optBoolean("requires_unlock", false))
            promise.resolve(result.toString())
        } catch (error: NotV1BackupException) {
            promise.reject(
                module.newCodedError(
                    "invalid_argument",
                    "invalid v1 backup directory",
                ),
            )
        } catch (error: BackupLimitException) {
            promise.reject(
                module.newCodedError("too_large", "v1 backup exceeds the staging limit"),
            )
        } catch (error: CodedException) {
            promise.reject(error)
        } catch (error: Throwable) {
            promise.reject(module.wrapEngineError(error))
        }
    }
}
