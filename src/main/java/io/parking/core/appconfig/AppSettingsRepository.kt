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

    private var disposable: Disposable? = null

    fun loadSettings(useCache: Boolean = false): LiveData<Resource<AppSettings>> {
        val result = MutableLiveData<Resource<AppSettings>>()

        // Each call replaces the stored subscription and disposes only its own when it ends.
        // doOnSubscribe sits above subscribeOn, so it runs on the io scheduler and must use postValue.
        var own: Disposable? = null
        own = appSettingsProvider.fetchSettings(useCache)
            .doOnSubscribe { result.postValue(Resource.loading(null)) }
            .subscribeOn(schedulerPool.io)
            .observeOn(schedulerPool.mainThread)
            .doFinally { own?.dispose() }
            .subscribe({ result.value = Resource.success(it) },
                       {
                           // Every failure is reported as code 500 with no data, whatever the
                           // cause.
                           result.value = Resource.error(it.message ?: "Configuration load failed",
                                                         null,
                                                         Resource.Error(500))
                       })
        disposable = own
        return result
    }
}
