/*
 * Helpers that read architecture-components LiveData synchronously in Robolectric tests.
 * InstantTasks is a JUnit rule that replaces the ArchTaskExecutor delegate with one that runs
 * every task inline, and value() relies on that rule. await() drives the main looper itself, so it
 * also works without the rule, when values are posted from other threads.
 */
package io.parking.core.data

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the architecture components' background work (Room's LiveData queries) on the calling
 * thread, so a query's value is there as soon as it is observed.
 */
class InstantTasks : ExternalResource() {
    override fun before() {
        // Disk and main-thread work both run inline on the calling thread. So a Room query's
        // postValue has already reached the LiveData before observeForever returns.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
    }

    /**
     * Passing null restores the default executor, so later tests get real threads again.
     */
    override fun after() = ArchTaskExecutor.getInstance().setDelegate(null)
}

/** The current value of this LiveData once observed. */
fun <T> LiveData<T>.value(): T? {
    var result: T? = null
    val observer = Observer<T> { result = it }
    observeForever(observer)
    // Removing the observer at once works only because the value was delivered synchronously
    // inside observeForever. If nothing was delivered, null is returned.
    removeObserver(observer)
    return result
}

/**
 * Observes until [done] holds for a value, letting the main looper run the posted work meanwhile
 * (network answers arrive on other threads); fails after 10 s.
 */
fun <T> LiveData<T>.await(done: (T?) -> Boolean): T? {
    var last: T? = null
    var matched = false
    var result: T? = null
    val observer = Observer<T> {
        last = it
        // The matched flag keeps the first matching value even if later emissions arrive before
        // the loop checks it.
        if (!matched && done(it)) {
            matched = true
            result = it
        }
    }
    observeForever(observer)
    try {
        val deadline = System.currentTimeMillis() + 10_000
        while (!matched) {
            check(System.currentTimeMillis() < deadline) { "no matching value; last: $last" }
            // Idling runs the main-thread posts that carry background results into the LiveData.
            // The 5 ms sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result
    } finally {
        // The observer is detached even when the deadline check throws.
        removeObserver(observer)
    }
}
