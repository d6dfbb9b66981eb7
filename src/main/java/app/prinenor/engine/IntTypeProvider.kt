/*
 * Supplies the reflected KType for Int each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
