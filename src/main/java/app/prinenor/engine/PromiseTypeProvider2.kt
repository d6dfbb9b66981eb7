/*
 * Returns the reflected KType for Promise on every invocation of this object.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import expo.modules.kotlin.Promise

object PromiseTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
