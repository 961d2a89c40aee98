package app.convert

object ExternalLinks {
    /** The help page the preset picker opens; a setting. */
    var customTab: String = "https://presets.example/help"

    fun customTabUrl(): String = customTab
}
