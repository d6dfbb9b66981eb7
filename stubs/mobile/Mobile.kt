/*
 * Stand-in for the native engine's package functions (gomobile package `mobile`; the product's
 * native core is not part of this project), keeping their state in memory.
 */
package mobile

object Mobile {
    /** Every startup record begun in this process, oldest first. */
    val startups: MutableList<Startup> = java.util.Collections.synchronizedList(mutableListOf())

    @JvmStatic
    fun beginStartup(path: String, elapsedMs: Long): Startup? = Startup(path, elapsedMs).also { startups += it }
}
