/*
 * Orders files newest first by lastModified, so a sorted list starts with the most recent file.
 */
package app.prinenor.engine

class FileRecencyComparator : kotlin.Comparator<java.io.File> {
    override fun compare(a: java.io.File, b: java.io.File): Int {
        return compareByDescending<java.io.File> { file -> file.lastModified() }.compare(a, b)
    }
}
