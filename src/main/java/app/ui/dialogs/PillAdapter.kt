package app.ui.dialogs

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.PillData
import com.rallalio.equalizer.R

/** The small labelled pills of a preset row. */
class PillAdapter(private val pills: List<PillData>) : RecyclerView.Adapter<PillAdapter.ViewHolder>() {
    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        TextView(parent.context).apply {
            setBackgroundResource(R.drawable.pill_background)
            compoundDrawablePadding = resources.getDimensionPixelOffset(R.dimen.pill_padding)
            val padding = resources.getDimensionPixelOffset(R.dimen.pill_padding)
            setPadding(padding, padding / 2, padding, padding / 2)
        }
    )

    override fun getItemCount() = pills.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pill = pills[position]
        holder.text.text = pill.title
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(pill.iconRes ?: 0, 0, 0, 0)
    }
}
