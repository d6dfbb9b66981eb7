/*
 * Supplies the reflected KType for s_2 each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import y9.s_2

object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<s_2>()
}
