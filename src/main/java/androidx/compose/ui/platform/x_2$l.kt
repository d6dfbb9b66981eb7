package androidx.compose.ui.platform

internal object `x_2$l` : (h2.J_2) -> Boolean {
    override fun invoke(node: h2.J_2): Boolean = b(node)

    /**
     * Matches a node only when its Q() configuration exists and its z() flag is true.
     */
    fun b(node: h2.J_2): Boolean {
        val configuration = node.Q()
        return configuration != null && configuration.z()
    }
}
