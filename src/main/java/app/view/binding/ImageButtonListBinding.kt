package app.view.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallalio.equalizer.R

/** The views of layout/image_button_list_item.xml that the code uses. */
class ImageButtonListBinding(
    val root: View,
    val ivMore: ImageView,
    val titleText: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.image_button_list_item, parent, attachToParent))

        fun bind(root: View) = ImageButtonListBinding(
            root,
            root.findViewById(R.id.iv_more),
            root.findViewById(R.id.title_text),
            root.findViewById(R.id.recycler_view)
        )
    }
}
