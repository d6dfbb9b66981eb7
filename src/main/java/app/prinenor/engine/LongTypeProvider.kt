/*
 * Supplies the reflected KType for Long each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LongTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Long>()
}
