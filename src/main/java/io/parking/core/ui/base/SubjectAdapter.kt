/*
 * RecyclerView adapter base that exposes a PublishSubject as a read-only stream; subclasses emit
 * through getSubject, and subscribers only receive items emitted after they subscribe.
 */
package io.parking.core.ui.base

import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

abstract class SubjectAdapter<T : Any>() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val subject: PublishSubject<T> = PublishSubject.create<T>()

    val stream: Observable<T> = subject

    protected fun getSubject(): PublishSubject<T> = subject
}
