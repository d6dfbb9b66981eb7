/*
 * Supplies the reflected KType for Boolean each time it is called.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
