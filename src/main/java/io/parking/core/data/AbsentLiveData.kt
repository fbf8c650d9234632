/*
 * postValue in init delivers the null later on the main thread, to observers attached by then.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData

/**
 * A LiveData that holds null: for "nothing to load".
 */
class AbsentLiveData<T : Any?> private constructor() : LiveData<T>() {
    init {
        postValue(null)
    }

    companion object {
        @JvmStatic
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
