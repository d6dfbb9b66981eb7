/*
 * Stand-in for Expo's expo.modules.ExpoModulesPackage (Expo is the host that loads this app's
 * native module and is not part of this project): the modules it provides are the classes that the
 * app's module config (expo-module.config.json, as Expo's autolinking reads it) lists for Android.
 */
package expo.modules

import org.json.JSONObject

class ExpoModulesPackage {
    val moduleClassNames: List<String> by lazy {
        val text = javaClass.getResourceAsStream("/expo-module.config.json")?.bufferedReader()?.use { it.readText() }
            ?: throw IllegalStateException("expo-module.config.json is missing")
        val modules = JSONObject(text).getJSONObject("android").getJSONArray("modules")
        List(modules.length()) { modules.getString(it) }
    }
}
