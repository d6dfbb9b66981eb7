package androidx.compose.ui.platform

internal object `x_2$m` : (h2.J_2) -> Boolean {
    override fun invoke(node: h2.J_2): Boolean = b(node)

    /**
     * Tests whether the node's v0() set contains h2.j0_2.a(8).
     */
    fun b(node: h2.J_2): Boolean {
        return node.v0().p(h2.j0_2.a(8))
    }
}
