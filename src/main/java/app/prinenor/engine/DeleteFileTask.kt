/*
 * Deletes the settings' camera file when one is set and otherwise does nothing.
 */
package app.prinenor.engine

import app.prinenor.engine.EngineModule.EngineSettings

internal class DeleteFileTask(
    private val settings: EngineSettings,
) : () -> Unit {
    override fun invoke() {
        settings.cameraFile?.delete()
    }
}
