/*
 * Returns the reflected KType for s_2 on every invocation of this object.
 */
package app.prinenor.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import y9.s_2

object PromiseTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<s_2>()
}
