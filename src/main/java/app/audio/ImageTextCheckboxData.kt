/*
 * Checkbox list item with optional id, image, label and mutable checked state.
 */
package app.audio

data class ImageTextCheckboxData(
    val id: Int? = null,
    val imageResId: Int? = null,
    val label: String? = null,
    var isChecked: Boolean? = null
) : ItemData
