/*
 * Stand-in for Compose UI's layout node under its shortened names (h2.J_2, h2.j0_2): the Compose
 * renderer is not part of this project. A node holds its collapsed semantics configuration (Q) and
 * the kinds of modifier nodes it carries (v0, tested with p against a NodeKind mask made by j0_2.a).
 */
package h2

class J_2(
    private val configuration: o2.l_2? = null,
    private val kindMask: Int = 0,
) {
    /** collapsedSemantics */
    fun Q(): o2.l_2? = configuration

    /** nodes */
    fun v0(): NodeKinds = NodeKinds(kindMask)

    class NodeKinds(private val mask: Int) {
        /** has */
        fun p(kind: Int): Boolean = mask and kind != 0
    }
}

/** NodeKind */
object j0_2 {
    fun a(mask: Int): Int = mask
}
