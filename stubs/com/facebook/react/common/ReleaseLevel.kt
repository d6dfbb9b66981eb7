/*
 * Stand-in for React Native's release level enum (React Native is not part of this project).
 */
package com.facebook.react.common

enum class ReleaseLevel { CANARY, EXPERIMENTAL, STABLE }
