/*
 * Adapts o2.A_2.a into a Boolean predicate over o2.x_2 nodes.
 */
package androidx.compose.ui.platform

internal object `x_2$g` : (o2.x_2) -> Boolean {
    override fun invoke(node: o2.x_2): Boolean = b(node)

    fun b(node: o2.x_2): Boolean {
        return o2.A_2.a(node)
    }
}
