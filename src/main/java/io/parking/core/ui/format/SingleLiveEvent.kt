package io.parking.core.ui.format

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 *
 * The observer is only called after an explicit call to setValue().
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val tag = "SingleLiveEvent"
    /**
     * Set by each setValue and cleared by the first wrapped observer that sees it. This makes each
     * value deliver once.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only a warning. A second observer still registers, but whichever runs first takes the
        // flag and the others skip the value.
        if (hasActiveObservers()) {
            Timber.w("$tag Multiple observers registered but only one will be notified of changes.")
        }

        // Forward each set value at most once
        super.observe(owner, object : Observer<T> {
            override fun onChanged(t: T) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Must be set before super.setValue, which dispatches to active observers synchronously.
        // postValue ends in setValue, so it is flagged too.
        pending.set(true)
        super.setValue(value)
    }
}
