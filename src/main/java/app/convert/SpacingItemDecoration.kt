/*
 * Sets the configured padding only on rows whose adapter item is a SpacedItemData; every other row
 * keeps the offsets set by the base class.
 */
package app.convert

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemAdapter
import app.adapter.SpacedItemData

class SpacingItemDecoration(
    private val adapter: ItemAdapter,
    private val spacingConfig: SpacingConfig
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val position = parent.getChildAdapterPosition(view)

        // position may be NO_POSITION while the view is being removed
        if (adapter.items().getOrNull(position) is SpacedItemData) {
            outRect.left = spacingConfig.left
            outRect.top = spacingConfig.top
            outRect.right = spacingConfig.right
            outRect.bottom = spacingConfig.bottom
        }

    }
}
