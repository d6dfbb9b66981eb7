/*
 * Callback that compares the current horizontal and vertical values read from the ranges in s
 * against the values stored in s. On any change it refreshes node info for two tracked nodes,
 * invalidates the view and updates the scrolled node, all through the owner t. It always ends by
 * saving the current values back into s, so the next run measures its delta from this one.
 */
package androidx.compose.ui.platform

internal class `x_2$j` internal constructor(
    internal val s: T0_2,
    internal val t: x_2
) : () -> Unit {
    override fun invoke() {
        b()
    }

    // Updates the accessibility state when the scroll values changed, then stores the new values.
    fun b() {
        val horizontalRange = s.a()
        val verticalRange = s.e()
        val oldHorizontal = s.b()
        val oldVertical = s.c()
        // A missing range or a missing stored value gives a delta of 0. For example, stored 10f
        // and current 14f give 4f. On the first run nothing is stored yet, so no refresh fires.
        val deltaX = if (horizontalRange != null && oldHorizontal != null) {
            (horizontalRange.c().invoke() as Number).toFloat() - oldHorizontal
        } else {
            0.0f
        }
        val deltaY = if (verticalRange != null && oldVertical != null) {
            (verticalRange.c().invoke() as Number).toFloat() - oldVertical
        } else {
            0.0f
        }
        // Only a nonzero change on either axis triggers the refresh. When both deltas are 0, the
        // code skips straight to storing the values.
        if (deltaX != 0.0f || deltaY != 0.0f) {
            val virtualId = x_2.C(t, s.d())
            // Both tracked nodes are looked up in the same map. An IllegalStateException from a
            // node-info update is swallowed, so the later steps still run.
            val firstNode = x_2.s(t).b(x_2.r(t)) as o2.z_2?
            if (firstNode != null) {
                val owner = t
                try {
                    val nodeInfo = x_2.t(owner)
                    if (nodeInfo != null) {
                        nodeInfo.q0(x_2.p(owner, firstNode))
                    }
                } catch (e: IllegalStateException) {
                    // Failures while updating the node info are ignored.
                }
            }
            val secondNode = x_2.s(t).b(x_2.v(t)) as o2.z_2?
            if (secondNode != null) {
                val owner = t
                try {
                    val nodeInfo = x_2.u(owner)
                    if (nodeInfo != null) {
                        nodeInfo.q0(x_2.p(owner, secondNode))
                    }
                } catch (e: IllegalStateException) {
                    // Failures while updating the node info are ignored.
                }
            }
            t.h0().invalidate()
            val scrolledNode = x_2.s(t).b(virtualId) as o2.z_2?
            if (scrolledNode != null) {
                val semanticsNode = scrolledNode.b()
                if (semanticsNode != null) {
                    val layoutNode = semanticsNode.s()
                    if (layoutNode != null) {
                        val owner = t
                        // Each non-null range is recorded under the virtual id for its own axis
                        // before x_2.z receives the layout node.
                        if (horizontalRange != null) {
                            x_2.w(owner).r(virtualId, horizontalRange)
                        }
                        if (verticalRange != null) {
                            x_2.x(owner).r(virtualId, verticalRange)
                        }
                        x_2.z(owner, layoutNode)
                    }
                }
            }
        }
        // This runs whether or not anything changed. Here the value is cast directly to Float
        // rather than converted through Number.
        if (horizontalRange != null) {
            s.g(horizontalRange.c().invoke() as Float)
        }
        if (verticalRange != null) {
            s.h(verticalRange.c().invoke() as Float)
        }
    }
}
