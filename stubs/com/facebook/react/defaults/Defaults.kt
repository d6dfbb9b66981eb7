/*
 * Stand-in for React Native's defaults under shortened names (React Native is the host that loads
 * this app and is not part of this project): a_2 is DefaultNewArchitectureEntryPoint (a: whether
 * Fabric is on; e: sets the release level) and b_2 DefaultReactActivityDelegate.
 */
package com.facebook.react.defaults

import com.facebook.react.n_2
import com.facebook.react.q_2

object a_2 {
    @Volatile
    var releaseLevel: E5.d_2? = null
        private set

    fun a(): Boolean = true

    fun e(level: E5.d_2) {
        releaseLevel = level
    }
}

open class b_2(
    activity: n_2,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : q_2(activity, mainComponentName)
