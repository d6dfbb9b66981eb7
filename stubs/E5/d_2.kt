/*
 * Stand-in for React Native's release level enum under its shortened name (React Native is not
 * part of this project).
 */
package E5

enum class d_2 { CANARY, EXPERIMENTAL, STABLE }
