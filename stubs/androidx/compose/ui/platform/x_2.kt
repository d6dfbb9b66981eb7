/*
 * Stand-in for Compose UI's accessibility delegate under its shortened name (the owner of the
 * scroll callback): the Compose renderer is not part of this project. It holds the view (h0), the
 * current semantics nodes by virtual id (s), the accessibility-focused and hovered virtual ids
 * (r, v) with their node infos (t, u), the scroll ranges recorded per virtual id (w, x) and the
 * layout nodes whose subtree it was told changed (z). C maps a semantics node id to a virtual id
 * (the root becomes -1) and p gives a node's bounds on screen.
 */
package androidx.compose.ui.platform

import android.graphics.Rect
import android.view.View

class x_2(
    private val view: View,
    private val rootNodeId: Int = 0,
) {
    val nodes = IntMap<o2.z_2>()
    var focusedVirtualId = Int.MIN_VALUE
    var hoveredVirtualId = Int.MIN_VALUE
    var focusedNodeInfo: NodeInfo? = null
    var hoveredNodeInfo: NodeInfo? = null
    val horizontalRanges = IntMap<o2.j_2>()
    val verticalRanges = IntMap<o2.j_2>()
    val changedSubtrees = mutableListOf<h2.J_2>()

    fun h0(): View = view

    class IntMap<V> {
        private val values = HashMap<Int, V>()

        /** get */
        fun b(key: Int): V? = values[key]

        /** set */
        fun r(key: Int, value: V) {
            values[key] = value
        }
    }

    /** Node info of a tracked virtual node: q0 sets its bounds on screen. */
    class NodeInfo {
        var boundsInScreen: Rect? = null
            private set

        fun q0(bounds: Rect) {
            boundsInScreen = bounds
        }
    }

    companion object {
        fun C(owner: x_2, semanticsNodeId: Int): Int = if (semanticsNodeId == owner.rootNodeId) -1 else semanticsNodeId

        fun s(owner: x_2): IntMap<o2.z_2> = owner.nodes

        fun r(owner: x_2): Int = owner.focusedVirtualId

        fun v(owner: x_2): Int = owner.hoveredVirtualId

        fun t(owner: x_2): NodeInfo? = owner.focusedNodeInfo

        fun u(owner: x_2): NodeInfo? = owner.hoveredNodeInfo

        fun p(owner: x_2, node: o2.z_2): Rect {
            val location = IntArray(2)
            owner.view.getLocationOnScreen(location)
            return Rect(node.adjustedBounds).apply { offset(location[0], location[1]) }
        }

        fun w(owner: x_2): IntMap<o2.j_2> = owner.horizontalRanges

        fun x(owner: x_2): IntMap<o2.j_2> = owner.verticalRanges

        fun z(owner: x_2, layoutNode: h2.J_2) {
            owner.changedSubtrees += layoutNode
        }
    }
}
