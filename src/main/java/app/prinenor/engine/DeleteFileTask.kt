/*
 * Deletes the request's camera file when one is set and otherwise does nothing.
 */
package app.prinenor.engine

import app.prinenor.engine.EngineModule.ImagePickerRequest

internal class DeleteFileTask(
    private val request: ImagePickerRequest,
) : () -> Unit {
    override fun invoke() {
        request.cameraFile?.delete()
    }
}
