/*
 * Publishes a staged export to a chosen URI, then settles the request's promise, resolving on
 * success and passing the error to promise.g on failure.
 */
package app.prinenor.engine

import android.net.Uri
import app.prinenor.engine.EngineModule.ExportRequest
import expo.modules.kotlin.exception.CodedException

internal class ImportFileTask(
    private val module: EngineModule,
    private val request: ExportRequest,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        try {
            module.publishStaged(request.staged, uri)
            // Without a resultBuilder the promise resolves with plain true; with one, it resolves
            // with the builder's output for true.
            request.promise.resolve(
                request.resultBuilder?.invoke(true)
                    ?: true,
            )
        } catch (error: Exception) {
            request.promise.reject(
                if (error is CodedException) {
                    error
                } else {
                    module.wrapEngineError(error)
                },
            )
        } finally {
            // Runs on success and failure alike, so the staged directory is removed either way.
            request.staged.directory.deleteRecursively()
        }
    }
}
