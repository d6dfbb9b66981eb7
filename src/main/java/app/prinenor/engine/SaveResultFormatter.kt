/*
 * Builds the JSON result string for a diagnostics export. The saved flag is passed at call time,
 * while file name, size, log count and warnings are fixed at construction; for example,
 * invoke(false) yields an object whose saved field is false.
 */
package app.prinenor.engine

import org.json.JSONArray
import org.json.JSONObject

internal class SaveResultFormatter(
    private val fileName: String,
    private val sizeBytes: Long,
    private val logFileCount: Int,
    private val warnings: JSONArray,
) : Function1<Boolean, String> {
    override fun invoke(saved: Boolean): String {
        return JSONObject()
            .put("saved", saved)
            .put("file_name", fileName)
            .put("size_bytes", sizeBytes)
            .put("log_file_count", logFileCount)
            .put("warnings", warnings)
            .toString()
    }
}
