/*
 * Stand-in for Kotlin's kotlin.jvm.functions.Function0 under a shortened name, as the app uses it:
 * a function that answers a question (here whether a capture may run without window focus).
 */
package Ga

typealias a_2 = Function0<Boolean>
