/*
 * A callback over an argument array whose result is always Unit, whatever it receives.
 */
package app.prinenor.engine

class ArrayArgsHandler : (Array<out Any?>) -> Any? {
    override fun invoke(p1: Array<out Any?>) = handleArgs(p1)

    // Accepts any arguments and does nothing with them.
    fun handleArgs(args: Array<out Any?>): Any? {
        return Unit
    }
}
