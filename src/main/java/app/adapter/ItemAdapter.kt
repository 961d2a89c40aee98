package app.adapter

import androidx.recyclerview.widget.RecyclerView

/** An adapter whose entries its item decorations can read. */
abstract class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun items(): List<Any>
}
