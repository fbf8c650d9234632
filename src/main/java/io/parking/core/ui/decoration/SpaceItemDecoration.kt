package io.parking.core.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        parent.let {
            // Items with a position below state.itemCount minus one get right spacing, so the last
            // gets none; a view with no adapter position (-1) also gets it.
            it.getChildAdapterPosition(view).let { position ->
                state.itemCount.let { size ->
                    if (position < size - 1) {
                        outRect.right = spacing
                    }
                }
            }
            return
        }
    }
}
