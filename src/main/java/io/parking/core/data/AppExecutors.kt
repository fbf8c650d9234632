/*
 * Hands out three executors, and callers pick one by the kind of work.
 */
package io.parking.core.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's thread pools: one thread for database writes, a few for network work, and the main
 * thread.
 */
open class AppExecutors(
    private val diskIO: Executor,
    private val networkIO: Executor,
    private val mainThread: Executor
) {

    /**
     * The disk executor has one thread, so writes run one at a time in the order they were queued;
     * network work shares three threads.
     */
    constructor() : this(
        Executors.newSingleThreadExecutor(),
        Executors.newFixedThreadPool(3),
        MainThreadExecutor()
    )

    fun diskIO(): Executor = diskIO

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * Posting always queues the command, even when called on the main thread, so it runs after
         * the current work there, not at once.
         */
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
