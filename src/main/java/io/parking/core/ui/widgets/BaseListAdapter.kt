/*
 * A base for RecyclerView ListAdapters whose DiffUtil callback forwards to the subclass's
 * areItemsTheSame and areContentsTheSame. The Diff must be built before the adapter exists, so the
 * adapter is handed to it in init, before any list can be submitted and diffed. clickSubject,
 * relay, clicks() and clickSubject() all give the same subject, and itemList and items both read
 * currentList.
 */
package io.parking.core.ui.widgets

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A list adapter that diffs submitted lists with [areItemsTheSame]/[areContentsTheSame] and emits
 * its rows' events (of type [E]) on [clickSubject].
 */
abstract class BaseListAdapter<T, E> private constructor(diff: Diff<T>) :
        ListAdapter<T, RecyclerView.ViewHolder>(diff) {

    constructor() : this(Diff())

    init {
        // Without this, the first diff would read the uninitialized lateinit adapter and throw.
        diff.adapter = this
    }

    /**
     * A PublishSubject, so subscribers receive only the events sent after they subscribe.
     */
    val clickSubject: PublishSubject<E> = PublishSubject.create()

    val relay get() = clickSubject

    fun clickSubject() = clickSubject

    fun clicks(): Observable<E> = clickSubject

    val itemList: List<T>? get() = currentList

    val items: List<T>? get() = currentList

    abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    /**
     * Counts a null list as zero rows; subclasses can override this to report another count.
     */
    open fun getItemCount(items: List<T>?): Int = items?.size ?: 0

    override fun getItemCount() = getItemCount(currentList)

    private class Diff<T> : DiffUtil.ItemCallback<T>() {
        lateinit var adapter: BaseListAdapter<T, *>

        override fun areItemsTheSame(oldItem: T & Any, newItem: T & Any) = adapter.areItemsTheSame(oldItem, newItem)

        override fun areContentsTheSame(oldItem: T & Any, newItem: T & Any) = adapter.areContentsTheSame(oldItem, newItem)
    }
}
