/*
 * Stand-in for the native engine's package functions (gomobile package `mobile`; the product's
 * native core is not part of this project). It keeps one in-memory store per data directory, which
 * the engines and setup flows opened on that directory share, and the startup records begun in this
 * process.
 */
package mobile

object Mobile {
    /** Every startup record begun in this process, oldest first. */
    val startups: MutableList<Startup> = java.util.Collections.synchronizedList(mutableListOf())
    private val stores = HashMap<String, Store>()

    /** The largest file that an import may stage or read. */
    @Volatile
    var importMaxBytes = 256L * 1024 * 1024

    @JvmStatic
    fun beginStartup(path: String, elapsedMs: Long): Startup? = Startup(path, elapsedMs).also { startups += it }

    @JvmStatic
    fun newCancelToken() = CancelToken()

    @JvmStatic
    fun fileImportMaxBytes(): Long = importMaxBytes

    @JvmStatic
    fun newEngine(dataDir: String, profile: String, optionsJson: String?): Engine =
        Engine(store(dataDir), dataDir, profile, optionsJson)

    @JvmStatic
    fun openSetupFlow(dataDir: String, legacyDir: String): MigrationSession =
        MigrationSession(store(dataDir), legacyDir)

    internal fun store(dataDir: String): Store = synchronized(stores) {
        stores.getOrPut(java.io.File(dataDir).absolutePath) { Store() }
    }
}
