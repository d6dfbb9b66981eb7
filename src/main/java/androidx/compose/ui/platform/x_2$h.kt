/*
 * Remembers whether b ever received the exact instance s, compared by identity, which a reports.
 */
package androidx.compose.ui.platform

class `x_2$h` internal constructor(internal val s: O1.G0_2) : o2.J_2 {
    private var r = false

    fun a(): Boolean = r

    override fun b(node: o2.I_2, value: Any?) {
        if (value === s) {
            r = true
        }
    }
}
