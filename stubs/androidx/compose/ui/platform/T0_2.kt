/*
 * Stand-in for Compose UI's scroll observation scope under its shortened name: the semantics node
 * id (d), its horizontal and vertical scroll ranges (a, e) and the values last stored for them
 * (b, c; set with g and h).
 */
package androidx.compose.ui.platform

class T0_2(
    private val semanticsNodeId: Int,
    private val horizontalScrollAxisRange: o2.j_2?,
    private val verticalScrollAxisRange: o2.j_2?,
    private var oldXValue: Float? = null,
    private var oldYValue: Float? = null,
) {
    fun a(): o2.j_2? = horizontalScrollAxisRange

    fun b(): Float? = oldXValue

    fun c(): Float? = oldYValue

    fun d(): Int = semanticsNodeId

    fun e(): o2.j_2? = verticalScrollAxisRange

    fun g(value: Float) {
        oldXValue = value
    }

    fun h(value: Float) {
        oldYValue = value
    }
}
