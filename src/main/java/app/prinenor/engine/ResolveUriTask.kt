/*
 * Resolves the request's promise with module.resolveFile for a URI, passing the request's camera
 * file and marking the source as the camera.
 */
package app.prinenor.engine

import android.net.Uri
import app.prinenor.engine.EngineModule.ImagePickerRequest

internal class ResolveUriTask(
    private val request: ImagePickerRequest,
    private val module: EngineModule,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        // Name, mime and the staging flag keep their defaults.
        request.promise.resolve(
            module.resolveFile(uri, cameraFile = request.cameraFile, fromCamera = true),
        )
    }
}
