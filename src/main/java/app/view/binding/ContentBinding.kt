package app.view.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallalio.equalizer.R

/** The views of layout/custom_content_layout.xml that the code uses. */
class ContentBinding(
    val root: View,
    val countText: TextView,
    val secondButton: Button,
    val firstButton: Button,
    val presetName: EditText,
    val recyclerView: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.custom_content_layout, parent, attachToParent))

        fun bind(root: View) = ContentBinding(
            root,
            root.findViewById(R.id.count_text),
            root.findViewById(R.id.second_button),
            root.findViewById(R.id.first_button),
            root.findViewById(R.id.preset_name),
            root.findViewById(R.id.recycler_view)
        )
    }
}
