/*
 * Stand-in for Expo's expo.modules.kotlin.exception.CodedException (Expo is the host that loads
 * this app's native module and is not part of this project): an exception with a code, which a
 * promise's rejection carries to JavaScript.
 */
package expo.modules.kotlin.exception

open class CodedException(
    val code: String,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause)
