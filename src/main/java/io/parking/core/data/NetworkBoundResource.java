/*
 * Wraps one piece of cached data in a MediatorLiveData that moves from loading to success or
 * error. The first stored value decides, through shouldFetch, whether the server is asked. If it
 * is, createCall's answer is saved on the disk thread and read back through a fresh loadFromDb on
 * the main thread. Nothing is read or fetched until asLiveData() has an active observer, because
 * the mediator observes its sources only then.
 */
package io.parking.core.data;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.Objects;

import io.parking.core.data.api.ApiEmptyResponse;
import io.parking.core.data.api.ApiErrorResponse;
import io.parking.core.data.api.ApiResponse;
import io.parking.core.data.api.ApiSuccessResponse;

/**
 * Data that is kept in the database and refreshed from the server: the stored value is shown
 * while loading, a fetched one is saved and then read back, and a failed fetch reports the error
 * with the stored value. Build it on the main thread.
 *
 * @param <ResultType> what the database holds
 * @param <RequestType> what the server answers
 */
public abstract class NetworkBoundResource<ResultType, RequestType> {
    private final AppExecutors appExecutors;

    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();

    /**
     * Available to subclasses; each resource has its own policy, with the five-minute default.
     */
    protected final CachePolicy cachePolicy = new CachePolicy();

    @MainThread
    public NetworkBoundResource(AppExecutors appExecutors) {
        this.appExecutors = appExecutors;
        result.setValue(Resource.loading(null));
        // Called from this constructor, so it runs before a subclass's own field initializers.
        LiveData<ResultType> dbSource = loadFromDb();
        result.addSource(dbSource, data -> {
            // Removed after the first value, so shouldFetch is asked once per resource.
            result.removeSource(dbSource);
            if (shouldFetch(data)) {
                fetchFromNetwork(dbSource);
            } else {
                // Re-adding the source emits the current stored value at once, and every later
                // change, as success.
                result.addSource(dbSource, newData -> setValue(Resource.success(newData)));
            }
        });
    }

    @MainThread
    private void setValue(Resource<ResultType> newValue) {
        // Resource is a data class, so a value with an equal status, data, message and error is
        // not emitted again.
        if (!Objects.equals(result.getValue(), newValue)) {
            result.setValue(newValue);
        }
    }

    private void fetchFromNetwork(final LiveData<ResultType> dbSource) {
        LiveData<ApiResponse<RequestType>> apiResponse = createCall();
        // Shows the stored value, marked loading, while the call is in flight.
        result.addSource(dbSource, newData -> setValue(Resource.loading(newData)));
        result.addSource(apiResponse, response -> {
            result.removeSource(apiResponse);
            // Both sources are removed so that a later stored change cannot overwrite the outcome
            // with a loading value.
            result.removeSource(dbSource);
            if (response instanceof ApiSuccessResponse) {
                appExecutors.diskIO().execute(() -> {
                    saveCallResult(((ApiSuccessResponse<RequestType>) response).getBody());
                    // The read-back starts only after saveCallResult has returned, so it includes
                    // the saved data.
                    appExecutors.mainThread().execute(() ->
                            result.addSource(loadFromDb(), newData -> setValue(Resource.success(newData))));
                });
            } else if (response instanceof ApiEmptyResponse) {
                appExecutors.mainThread().execute(() ->
                        result.addSource(loadFromDb(), newData -> setValue(Resource.success(newData))));
            } else {
                ApiErrorResponse<RequestType> error = (ApiErrorResponse<RequestType>) response;
                onFetchFailed();
                // The code is 0 when no answer came; from here on every stored change arrives as
                // this error with the new value.
                result.addSource(dbSource, newData -> setValue(Resource.error(
                        error.getErrorMessage(), newData, new Resource.Error(error.getCode()))));
            }
        });
    }

    protected void onFetchFailed() {
    }

    public LiveData<Resource<ResultType>> asLiveData() {
        return result;
    }

    @WorkerThread
    protected abstract void saveCallResult(RequestType item);

    @MainThread
    protected abstract boolean shouldFetch(@Nullable ResultType data);

    @MainThread
    protected abstract LiveData<ResultType> loadFromDb();

    @MainThread
    protected abstract LiveData<ApiResponse<RequestType>> createCall();
}
