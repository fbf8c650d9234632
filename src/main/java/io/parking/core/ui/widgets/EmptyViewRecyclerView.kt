/*
 * A RecyclerView that shows or hides a separate empty view each time its adapter's contents
 * change. Setting an adapter unregisters one shared data observer from the old adapter and
 * registers it on the new one, and every observer callback recomputes visibility from the item
 * count. The empty view may be a plain View or a StatusViews, which is also moved to its EMPTY
 * state.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? =
    null, defStyle: Int = 0) :
        RecyclerView(context, attrs, defStyle) {

    var emptyView: Any? = null
        set(value) {
            field = value
            // A StatusViews assigned here is not evaluated at once; its visibility waits for the
            // next adapter change or for showEmptyView.
            if (value !is StatusViews) {
                updateEmptyState()
            }
        }

    private val adapterObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyState()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            super.onItemRangeChanged(positionStart, itemCount, payload)
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyState()
        }
    }

    override fun setAdapter(newAdapter: Adapter<*>?) {
        // Unregistering from the old adapter first keeps a replaced adapter from still driving
        // this view's empty state.
        adapter?.unregisterAdapterDataObserver(adapterObserver)
        super.setAdapter(newAdapter)
        newAdapter?.registerAdapterDataObserver(adapterObserver)
    }

    private fun updateEmptyState() {
        emptyView?.let {
            // A null adapter gives a null itemCount, which is not 0, so the empty view is hidden.
            // A StatusViews changes state only from SUCCESS_LOAD to EMPTY, but it is made visible
            // whatever its state.
            if (adapter?.itemCount == 0) {
                if (it is StatusViews) {
                    if (it.currentState == StatusViews.State.SUCCESS_LOAD) {
                        it.setState(StatusViews.State.EMPTY)
                    }
                }
                (it as View).visibility = View.VISIBLE
            } else {
                (it as View).visibility = View.GONE
            }
        }
    }

    /**
     * Acts only when the empty view is a StatusViews; a plain View is left as it is.
     */
    fun showEmptyView() {
        (emptyView as? StatusViews)?.visibility = View.VISIBLE
    }
}
