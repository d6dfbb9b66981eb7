/*
 * Resolves the promise with module.resolveFile for a URI, supplying the given name and mime type
 * and marking the file as staged.
 */
package app.prinenor.engine

import android.net.Uri
import expo.modules.kotlin.Promise

internal class ResolveStagedUriTask(
    private val promise: Promise,
    private val module: EngineModule,
    private val uri: Uri,
    private val name: String,
    private val mime: String,
) : () -> Unit {
    override fun invoke() {
        // The camera file and camera flag keep their defaults.
        promise.resolve(module.resolveFile(uri, name, mime, staged = true))
    }
}
