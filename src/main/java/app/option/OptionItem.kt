package app.option

/** A choice of a settings list: a colour theme or a display mode. */
data class OptionItem(val id: Int, val label: String, val color: Int? = null, val iconRes: Int? = null)
