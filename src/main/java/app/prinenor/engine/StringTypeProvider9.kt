/*
 * Returns the reflected KType for String on every invocation of this object.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider9 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
