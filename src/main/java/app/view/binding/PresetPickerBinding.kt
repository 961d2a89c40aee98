package app.view.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallalio.equalizer.R

/** The views of layout/preset_picker.xml that the code uses. */
class PresetPickerBinding(
    val root: View,
    val recyclerView: RecyclerView,
    val titleText: TextView,
    val imageButton: ImageButton
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.preset_picker, parent, attachToParent))

        fun bind(root: View) = PresetPickerBinding(
            root,
            root.findViewById(R.id.recycler_view),
            root.findViewById(R.id.title_text),
            root.findViewById(R.id.image_button)
        )
    }
}
