/*
 * Resolves the settings' promise with module.resolveFile for a URI, passing the settings' camera
 * file and marking the source as the camera.
 */
package app.prinenor.engine

import android.net.Uri
import app.prinenor.engine.EngineModule.EngineSettings

internal class ResolveUriTask(
    private val settings: EngineSettings,
    private val module: EngineModule,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        // Name, mime and the staging flag keep their defaults.
        settings.promise.resolve(
            module.resolveFile(uri, cameraFile = settings.cameraFile, fromCamera = true),
        )
    }
}
