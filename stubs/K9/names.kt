/*
 * Stand-ins for Expo's Module and ModuleDefinitionBuilder under their shortened names: the same
 * classes (expo.modules.kotlin.modules), named again.
 */
package K9

typealias c_2 = expo.modules.kotlin.modules.Module

typealias d_2 = expo.modules.kotlin.modules.ModuleDefinitionBuilder
