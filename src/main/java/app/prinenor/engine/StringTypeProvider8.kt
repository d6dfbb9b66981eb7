/*
 * Supplies the reflected KType for String each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider8 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
