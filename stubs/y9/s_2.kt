/*
 * Stand-in for Expo's Promise under its shortened name: the same interface
 * (expo.modules.kotlin.Promise), named again.
 */
package y9

typealias s_2 = expo.modules.kotlin.Promise
