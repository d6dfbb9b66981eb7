/*
 * Supplies the reflected KType for String each time it is called.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider10 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
