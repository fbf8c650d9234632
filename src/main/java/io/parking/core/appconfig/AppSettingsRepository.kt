/*
 * Loads app settings from the provider on the io scheduler and exposes the result as LiveData. The
 * LiveData moves from loading to either success or error on the main thread.
 */
package io.parking.core.appconfig

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.disposables.Disposable

class AppSettingsRepository(
    private val schedulerPool: SchedulerPool,
    private val appSettingsProvider: AppSettingsProvider
) {

    /**
     * useCache is passed straight to the provider. Each call returns a new LiveData, so each
     * caller observes its own load.
     */
    fun loadSettings(useCache: Boolean = false): LiveData<Resource<AppSettings>> {
        val result = MutableLiveData<Resource<AppSettings>>()

        // Each call disposes only its own subscription when it ends. doOnSubscribe sits above
        // subscribeOn, so it runs on the io scheduler and must use postValue.
        var disposable: Disposable? = null
        disposable = appSettingsProvider.fetchSettings(useCache)
            .doOnSubscribe { result.postValue(Resource.loading(null)) }
            .subscribeOn(schedulerPool.io)
            .observeOn(schedulerPool.mainThread)
            .doFinally { disposable?.dispose() }
            .subscribe({ result.value = Resource.success(it) },
                       {
                           // Any failure, including a failed remote fetch, becomes an error with
                           // no data and a fixed code of 500.
                           result.value = Resource.error(it.message ?: "Configuration load failed",
                                                         null,
                                                         Resource.Error(500))
                       })
        return result
    }
}
