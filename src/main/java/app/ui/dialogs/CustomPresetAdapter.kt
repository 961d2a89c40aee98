/*
 * Displays custom presets as rows, each showing the preset name, a horizontal strip of up to four
 * effect pills and an overflow button. Assigning `presets` replaces the list and redraws every
 * row. Each `ViewHolder` keeps the preset it last bound and passes taps to the shared `listener`.
 * A row tap is reported as a selection, and the edit and delete menu entries are reported as
 * preset actions.
 */
package app.ui.dialogs

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.PillData
import app.preset.CustomPreset
import app.view.binding.ImageButtonListBinding
import com.rallalio.equalizer.R

class CustomPresetAdapter(val listener: CustomPresetListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var presets: List<CustomPreset> = emptyList()
        set(value) {
            field = value
            // `notifyDataSetChanged` rebinds every visible row without diffing, so any new list,
            // even an identical one, redraws the whole list.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ImageButtonListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return presets.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val preset = presets[position]
        // `onCreateViewHolder` only returns this adapter's `ViewHolder`, so the check passes for
        // every holder it creates.
        if (holder is ViewHolder) {
            holder.bind(preset)
        }
    }

    inner class ViewHolder(private val binding: ImageButtonListBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Stays null until the first `bind`, and each click handler does nothing while it is null.
         */
        private var preset: CustomPreset? = null
        init {
            // The listeners are attached once per holder rather than per bind, and they read
            // `preset` at click time, so a recycled holder reports the preset it currently shows.
            binding.root.setOnClickListener { onItemClicked(it) }
            binding.ivMore.setOnClickListener { onMoreClicked(it) }
        }

        private fun onItemClicked(view: View) {
            preset?.let {
                listener.onPresetSelected(it)
            }
        }

        private fun onMoreClicked(view: View) {
            showPopupMenu(binding.ivMore)
        }

        private fun showPopupMenu(view: View) {
            val menu = PopupMenu(view.context, view)
            menu.inflate(R.menu.overflow_menu_preset_picker)
            menu.setOnMenuItemClickListener { menuItem ->
                onMenuItemClicked(menuItem)
            }
            menu.show()
        }

        private fun onMenuItemClicked(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_item_edit -> {
                    preset?.let { listener.onPresetAction(it, PresetAction.EDIT) }
                }
                R.id.menu_item_delete -> {
                    preset?.let { listener.onPresetAction(it, PresetAction.DELETE) }
                }
            }
            // Returns true for any menu id, including ones other than edit and delete, so every
            // click counts as handled.
            return true
        }

        fun bind(customPreset: CustomPreset) {
            preset = customPreset
            binding.titleText.text = customPreset.presetName
            var pills = mutableListOf<PillData>()
            if (customPreset.isAutoApply) {
                pills.add(PillData("AUTO APPLY", R.drawable.ic_auto_live_tv))
            }
            if (customPreset.bbSwitch) {
                pills.add(PillData("BASS", R.drawable.ic_outline_bass_24))
            }
            if (customPreset.eqSwitch) {
                pills.add(PillData("EQ", R.drawable.ic_outline_eq_24))
            }
            if (customPreset.loudSwitch) {
                pills.add(PillData("LOUD", R.drawable.ic_outline_loud_24))
            }
            if (customPreset.virSwitch) {
                pills.add(PillData("VIRTUAL", R.drawable.ic_outline_virtual_24))
            }
            // Auto apply does not count as an effect here, so a preset with only auto apply on
            // shows both "AUTO APPLY" and "NO EFFECTS".
            if (!(customPreset.bbSwitch || customPreset.eqSwitch || customPreset.loudSwitch || customPreset.virSwitch)) {
                pills.add(PillData("NO EFFECTS", R.drawable.ic_info_24))
            }
            // Example: auto apply plus all four effects give 5 pills, so the first 3 (AUTO APPLY,
            // BASS, EQ) are kept and "+2" is appended, which caps the strip at 4 pills.
            if (pills.size > 3) {
                val diff = pills.size - 3
                pills = pills.take(3).toMutableList()
                pills.add(PillData("+$diff"))
            }
            // A new `PillAdapter` and layout manager are created on every bind, so a recycled row
            // never keeps the previous preset's pills.
            binding.recyclerView.adapter = PillAdapter(pills)
            binding.recyclerView.layoutManager = LinearLayoutManager(
                binding.root.context,
                LinearLayoutManager.HORIZONTAL,
                false,
            )
        }
    }
}
