/*
 * Nested data classes bundle the state of pending requests, each pairing an s_2 promise with its
 * inputs, such as a staged export directory and the files in it.
 */
package app.prinenor.engine

import Ga.a_2
import K9.c_2
import java.io.File
import kotlin.jvm.functions.Function1
import y9.s_2

class EngineModule : c_2() {
    // Value holders for pending picker, file, image and export requests.
    private data class StagedExport(val directory: File, val files: List<ExportFile>)
    private data class ExportFile(val source: File, val name: String, val mime: String)
    private data class PickerCommit(val start: a_2, val cancel: a_2)
    /**
     * Both deviceIdsJSON and sendSessionID are nullable, so a file request may carry neither.
     */
    private data class FileRequest(
        val promise: s_2,
        val deviceIdsJSON: String?,
        val sendSessionID: String?,
    )

    /**
     * cameraFile is null when the request has no camera file.
     */
    private data class ImageRequest(val promise: s_2, val cameraFile: File?)
    private data class ExportRequest(
        val promise: s_2,
        val staged: StagedExport,
        val resultBuilder: Function1<*, *>?,
    )

}
