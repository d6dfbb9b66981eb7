package app.prinenor.engine

/** Clipboard access method setting, keyed by its wire name; unknown names map to [OVERLAY_POLLING]. */
enum class EngineChannel(val wireName: String) {
    OVERLAY_POLLING("overlay_polling");

    companion object LOOKUP {
        fun fromWireName(value: String?): EngineChannel = entries.firstOrNull { it.wireName == value } ?: OVERLAY_POLLING
    }
}
