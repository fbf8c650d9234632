/*
 * A horizontal, scrolling picker of cards with an animated title above it. On construction it
 * inflates its layout, gives the RecyclerView a horizontal LinearLayoutManager, and reads the
 * title text and title animations from styled attributes. Items go from the items setter through
 * refreshItems into the adapter. Because setting the adapter does not resubmit items, the adapter
 * must be set before the items. A scroll listener compares the first and last visible positions
 * with those from the previous callback. When they change, it reports the newly first item or
 * reaching the end through the overridable notify methods. Adapter clicks go straight to the
 * listener.
 */
package io.parking.core.ui.widgets.base

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables
import io.parking.core.ViewIds
import io.parking.core.ui.widgets.BaseListAdapter

/**
 * Generic view that represents a picker of a a list of cards
 * Features a title text box that is set as you scroll on the horizontal recycler view
 * <p>
 * To properly set up an item picker you must do the following at the very least:
 * - set the adapter {@link CardPicker#setAdapter}
 * - set the items {@link CardPicker#setItems} Pass any list of items (car, credit card)
 * - set your listener (implement CardPicker.PickerListener in your Activity/Fragment)
 */
abstract class CardPicker<X, T : BaseListAdapter<X, X>, L : CardPicker.PickerListener<X>>(
        context: Context,
        attrs: AttributeSet
) : RelativeLayout(context, attrs) {

    /**
     * The click subscription reads the listener when each click happens, so the listener may be
     * set before or after the adapter.
     */
    var adapter: T? = null
        @SuppressLint("CheckResult")
        set(value) {
            field = value
            field?.clicks()?.subscribe {
                listener?.onItemClicked(it)
            }
        }
    var items: List<X> = mutableListOf()
        set(value) {
            // Assigning the list calls refreshItems, which subclasses override, so any filtering
            // also applies to newly assigned items.
            field = value
            refreshItems()
        }

    var title: String? = null
        set(value) {
            // The compare stops a repeated assignment of the same title from replaying the
            // switcher's out/in animation.
            if (field != value) {
                findViewById<TextSwitcher>(ViewIds.titleTextSwitcher)?.setText(value)
                field = value
            }
        }

    open var listener: L? = null

    /**
     * The property setter for listener already compiles to setListener, so this function needs its
     * own JVM name to avoid a signature clash; the same holds for setItems and setTitle below.
     */
    @JvmName("setPickerListener")
    fun setListener(listener: L?) {
        this.listener = listener
    }

    @JvmName("setItemList")
    fun setItems(items: List<X>?) {
        // A null list is stored as an empty list, so items itself is never null.
        this.items = items.orEmpty()
    }

    @JvmName("setTitleText")
    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * The TextSwitcher calls this to build the TextViews it alternates between.
     */
    private val viewFactory = ViewSwitcher.ViewFactory {
        TextView(context)
    }

    /**
     * The values hold the positions from the last scroll callback. The start value of -1 makes the
     * first scroll with a visible item report that item. An empty list gives -1 (NO_POSITION) and
     * reports nothing.
     */
    var oldFirstPosition: Int = -1
    var oldLastPosition: Int = -1

    open fun notifyItemChanged(item: X?) {
        listener?.onItemChanged(item)
    }

    open fun notifyEnd() {
        listener?.onEnd()
    }

    /**
     * Only a row that is currently laid out can be clicked; an off-screen position has no view
     * holder and is silently ignored.
     */
    fun clickItemAt(position: Int) {
        findViewById<RecyclerView>(ViewIds.recyclerView)
                .findViewHolderForAdapterPosition(position)?.itemView?.
                    apply{ performClick() }
    }
    open fun refreshItems() {
        adapter?.submitList(items)
    }

    init {
        // The layout must be inflated before any findViewById below, or the lookups find nothing.
        View.inflate(context, R.layout.view_cardpicker, this)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            this.layoutManager = layoutManager
        }

        findViewById<RecyclerView>(ViewIds.recyclerView)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val lastPosition = layoutManager.findLastVisibleItemPosition()
                        val firstPosition = layoutManager.findFirstVisibleItemPosition()
                        adapter?.let {
                            // Example: with 5 items, onEnd fires once when the last visible
                            // position first becomes 4. It does not fire again until the last
                            // visible position has moved away from 4 and come back.
                            if (lastPosition == it.itemCount-1 &&
                                    oldLastPosition != lastPosition) {
                                notifyEnd()
                            }
                            if (firstPosition != oldFirstPosition) {
                                // getOrNull guards against -1 and positions past the submitted
                                // list.
                                it.currentList?.getOrNull(firstPosition)?.let { item ->
                                    notifyItemChanged(item)
                                }
                            }
                        }
                        // The positions are recorded even when no adapter is set, so the
                        // comparisons stay relative to the previous callback.
                        oldFirstPosition = firstPosition
                        oldLastPosition = lastPosition
                    }
                })

        // Attribute index 0 is the title, 1 the in animation and 2 the out animation; the
        // animations default to the platform fades.
        context.theme.obtainStyledAttributes(attrs, Styleables.CardPicker, 0, 0).apply {
            try {
                findViewById<TextSwitcher>(ViewIds.titleTextSwitcher).apply {
                    // The factory must be installed before the title is assigned, because setText
                    // on a TextSwitcher needs its child views.
                    setFactory(viewFactory)
                }
                title = getString(0)
                // animation for the title
                val inRes = getResourceId(1, android.R.anim.fade_in)
                val outRes =  getResourceId(2, android.R.anim.fade_out)
                val inAnim = AnimationUtils.loadAnimation(context, inRes)
                val outAnim = AnimationUtils.loadAnimation(context, outRes)
                findViewById<TextSwitcher>(ViewIds.titleTextSwitcher).apply {
                    setInAnimation(inAnim)
                    setOutAnimation(outAnim)
                }
            } finally {
                // Recycling in finally releases the TypedArray even if loading an animation
                // throws.
                recycle()
            }
        }
    }


    /**
     * Callbacks a host implements; only onItemChanged has a default body.
     */
    interface PickerListener<in X> {
        fun onItemClicked(item: X)
        /* X is optional, null if empty list */
        fun onItemChanged(item: X?) {/* no-op */}

        // called when the list is scrolled to its last item
        fun onEnd()
    }
}
