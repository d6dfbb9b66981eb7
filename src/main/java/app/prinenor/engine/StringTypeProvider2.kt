/*
 * Supplies the reflected KType for String whenever this function is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
