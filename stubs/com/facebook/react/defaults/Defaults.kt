/*
 * Stand-in for React Native's defaults (React Native is the host that loads this app and is not
 * part of this project): DefaultNewArchitectureEntryPoint (whether Fabric is on; the release level)
 * and DefaultReactActivityDelegate.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    @Volatile
    var releaseLevel: ReleaseLevel? = null

    val fabricEnabled: Boolean get() = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
