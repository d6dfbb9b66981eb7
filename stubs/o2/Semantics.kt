/*
 * Stand-in for Compose UI's semantics types under their shortened names: the Compose renderer is
 * not part of this project. l_2 is a semantics configuration (z: merges its descendants), x_2 a
 * semantics node on a layout node (s), A_2.a tells whether a node is shown, I_2 a semantics
 * property key, J_2 a visitor of property values, j_2 a scroll axis range (c: its current value)
 * and z_2 a semantics node with its adjusted bounds (b: the node).
 */
package o2

import android.graphics.Rect

class l_2(private val mergingDescendants: Boolean) {
    /** isMergingSemanticsOfDescendants */
    fun z(): Boolean = mergingDescendants
}

class x_2(
    private val layoutNode: h2.J_2? = null,
    val isTransparent: Boolean = false,
) {
    /** layoutNode */
    fun s(): h2.J_2? = layoutNode
}

object A_2 {
    /** isVisible */
    fun a(node: x_2): Boolean = !node.isTransparent
}

class I_2(val name: String)

interface J_2 {
    fun b(node: I_2, value: Any?)
}

class j_2(
    private val value: () -> Float,
    val maxValue: () -> Float,
) {
    /** value */
    fun c(): () -> Float = value
}

class z_2(
    private val semanticsNode: x_2?,
    val adjustedBounds: Rect,
) {
    /** semanticsNode */
    fun b(): x_2? = semanticsNode
}
