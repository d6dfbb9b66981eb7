/*
 * Robolectric tests that build an owner around a view that counts its invalidate calls, register
 * three virtual nodes with screen bounds, and mark node 1 as focused and node 2 as hovered. Each
 * scroll test runs a callback built from a scope for node 7 and checks which of that shared state
 * it refreshes. The last test checks three small predicates on nodes and a recorder that reports
 * true only after it sees its own target.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Rect
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessibilityCallbacksTest {
    /**
     * Counts invalidate calls so a test can tell whether the view was asked to redraw, and still
     * calls the View implementation.
     */
    private class CountingView(context: Context) : View(context) {
        var invalidations = 0

        override fun invalidate() {
            invalidations++
            super.invalidate()
        }
    }

    private val view = CountingView(RuntimeEnvironment.getApplication())
    private val layoutNode = h2.J_2()
    private val owner = x_2(view).apply {
        nodes.r(1, o2.z_2(o2.x_2(), Rect(0, 0, 10, 10)))
        nodes.r(2, o2.z_2(o2.x_2(), Rect(5, 5, 20, 20)))
        // Node 7 is the only node given the layout node, which the first test expects back as the
        // one changed subtree.
        nodes.r(7, o2.z_2(o2.x_2(layoutNode), Rect(0, 0, 50, 50)))
        focusedVirtualId = 1
        hoveredVirtualId = 2
        focusedNodeInfo = x_2.NodeInfo()
        hoveredNodeInfo = x_2.NodeInfo()
    }
    /**
     * The current scroll value is 14. The first test passes 10 as the old value, so it sees a
     * change; the second leaves the old value at its default.
     */
    private var scrollX = 14f
    private val horizontal = o2.j_2({ scrollX }, { 100f })

    @Test
    fun scrollChangeRefreshesTrackedNodesAndStoresValues() {
        val scope = T0_2(7, horizontal, null, oldXValue = 10f)
        `x_2$j`(scope, owner).invoke()
        assertEquals(Rect(0, 0, 10, 10), owner.focusedNodeInfo!!.boundsInScreen)
        assertEquals(Rect(5, 5, 20, 20), owner.hoveredNodeInfo!!.boundsInScreen)
        assertEquals(1, view.invalidations)
        assertSame(horizontal, owner.horizontalRanges.b(7))
        assertEquals(listOf(layoutNode), owner.changedSubtrees)
        assertEquals(14f, scope.b())
    }

    @Test
    fun unchangedScrollOnlyStoresValues() {
        val scope = T0_2(7, horizontal, null)
        `x_2$j`(scope, owner).invoke()
        // With no change, the focused info keeps null bounds and nothing is invalidated, yet the
        // scope still ends up holding 14.
        assertNull(owner.focusedNodeInfo!!.boundsInScreen)
        assertEquals(0, view.invalidations)
        assertTrue(owner.changedSubtrees.isEmpty())
        assertEquals(14f, scope.b())
    }

    @Test
    fun predicatesAndRecorder() {
        assertTrue(`x_2$g`(o2.x_2()))
        assertFalse(`x_2$g`(o2.x_2(isTransparent = true)))
        assertTrue(`x_2$l`(h2.J_2(o2.l_2(true))))
        assertFalse(`x_2$l`(h2.J_2(o2.l_2(false))))
        assertFalse(`x_2$l`(h2.J_2()))
        assertTrue(`x_2$m`(h2.J_2(kindMask = 8 or 1)))
        assertFalse(`x_2$m`(h2.J_2(kindMask = 4)))
        val target = O1.G0_2()
        val recorder = `x_2$h`(target)
        // A call with a different target leaves the recorder at false; only the call with the
        // target it was built with turns it true.
        recorder.b(o2.I_2("a"), O1.G0_2())
        assertFalse(recorder.a())
        recorder.b(o2.I_2("a"), target)
        assertTrue(recorder.a())
    }
}
