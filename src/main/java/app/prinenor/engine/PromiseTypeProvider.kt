/*
 * Supplies the reflected KType for Promise each time it is invoked.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import expo.modules.kotlin.Promise

object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
