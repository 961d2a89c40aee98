/*
 * List item holding a title and an optional icon resource.
 */
package app.audio

data class PillData(
    val title: String,
    val iconRes: Int? = null
): ItemData
