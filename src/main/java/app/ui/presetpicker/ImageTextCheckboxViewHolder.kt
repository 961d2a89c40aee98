package app.ui.presetpicker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.ImageTextCheckboxData
import com.rallalio.equalizer.R

/** A device row: icon, name and a check box that writes back into its data. */
class ImageTextCheckboxViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.image_text_checkbox, parent, false)
) {
    private val image: ImageView = itemView.findViewById(R.id.image)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val checkBox: CheckBox = itemView.findViewById(R.id.check_box)

    fun bind(data: ImageTextCheckboxData) {
        image.setImageResource(data.imageResId ?: 0)
        title.text = data.label
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = data.isChecked == true
        checkBox.setOnCheckedChangeListener { _, checked -> data.isChecked = checked }
        itemView.setOnClickListener { checkBox.toggle() }
    }
}
