/*
 * Makes attaching the same observer repeatable.
 */
package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes with [observer] for [owner], first dropping the observer if it was already attached, so
 * a screen that binds again does not get every value twice.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    // LiveData rejects an observer that is already attached with a different owner; removing it
    // first lets it move to the new owner.
    removeObserver(observer)
    observe(owner, observer)
}

/**
 * The separate JVM name keeps this Java-facing wrapper from clashing with the extension, which
 * compiles to the same static signature.
 */
@JvmName("reObserveLiveData")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) =
    liveData.reObserve(owner, observer)
