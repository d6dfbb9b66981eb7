package app.prinenor.engine

/** Network type setting, keyed by its wire name; unknown names map to [ANY]. */
enum class NetworkType(val wireName: String) {
    ANY("any"),
    WIFI("wifi");

    companion object {
        fun fromWireName(value: String?): NetworkType = entries.firstOrNull { it.wireName == value } ?: ANY
    }
}
