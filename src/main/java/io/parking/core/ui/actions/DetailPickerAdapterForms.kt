/*
 * Extensions that only forward to the adapter's clickSubject and submitList; isSubscribed reports
 * whether the click stream has observers.
 */
package io.parking.core.ui.actions

import io.parking.core.ui.widgets.BaseListAdapter
import io.reactivex.Observable

// The adapter's list and click stream under the names the session detail uses.
internal val <E> BaseListAdapter<*, E>.events: Observable<E> get() = clickSubject

internal fun BaseListAdapter<*, *>.isSubscribed() = clickSubject.hasObservers()

internal fun <T> BaseListAdapter<T, *>.setItems(items: List<T>?) = submitList(items)
