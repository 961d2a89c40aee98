package app.ui.presetpicker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemAdapter
import app.menu.MenuItemData
import com.rallalio.equalizer.R

/** The entries of the profile action menu. */
class PresetPickerAdapter(private val listener: PresetPickerListener) : ItemAdapter() {
    private var items: List<MenuItemData> = emptyList()

    override fun items(): List<Any> = items

    fun setItems(items: List<MenuItemData>?) {
        this.items = items ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.menu_item, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        holder.itemView.findViewById<TextView>(R.id.label).text = item.label
        holder.itemView.setOnClickListener { listener.onItemSelected(item) }
    }
}
