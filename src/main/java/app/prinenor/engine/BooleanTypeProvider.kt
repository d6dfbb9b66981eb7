/*
 * Supplies the reflected KType for Boolean each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
