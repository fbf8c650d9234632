/*
 * Null-tolerant helpers for adding subscriptions to a CompositeDisposable, usable from both Kotlin
 * and Java.
 */
package io.parking.core.ui

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Keeps [disposable] (when there is one) until this container is cleared or disposed. */
fun CompositeDisposable.addDisposable(disposable: Disposable?) {
    disposable?.let { add(it) }
}

/**
 * Java callers see this as a static addDisposableTo(container, disposable).
 */
@JvmName("addDisposableTo")
fun addDisposable(disposables: CompositeDisposable, disposable: Disposable?) = disposables.addDisposable(disposable)
