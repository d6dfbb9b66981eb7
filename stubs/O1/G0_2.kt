/*
 * Stand-in for a Compose UI value under a shortened name (O1.G0_2), compared by identity only.
 */
package O1

class G0_2
