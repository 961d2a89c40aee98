/*
 * Shows a list of `ImageTextCheckboxData`, one row per item. Every row is built and bound by
 * `ImageTextCheckboxViewHolder`.
 */
package app.ui.dialogs

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.audio.ImageTextCheckboxData
import app.ui.presetpicker.ImageTextCheckboxViewHolder

class PresetItemAdapter(items: List<ImageTextCheckboxData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Reassigning `items` does not notify the adapter, so rows already on screen change only after
     * a notify call or a rebind.
     */
    var items = items

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageTextCheckboxViewHolder) {
            holder.bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextCheckboxViewHolder(parent)
    }
}
