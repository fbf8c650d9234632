/*
 * Runs one server call from the constructor and turns its single answer into loading, success or
 * error. A body is first handed to saveCallResult on the disk thread and only then reported on the
 * main thread. Nothing reaches the result until asLiveData() is observed.
 */
package io.parking.core.data;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import io.parking.core.data.api.ApiErrorResponse;
import io.parking.core.data.api.ApiResponse;
import io.parking.core.data.api.ApiSuccessResponse;

/**
 * A server call whose answer is handed on as it is (and may be saved by [saveCallResult]), with no
 * stored value to show first. Build it on the main thread.
 */
public abstract class NetworkUnboundResource<T> {
    private final AppExecutors appExecutors;

    private final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();

    @MainThread
    public NetworkUnboundResource(AppExecutors appExecutors) {
        this.appExecutors = appExecutors;
        result.setValue(Resource.loading(null));
        LiveData<ApiResponse<T>> apiResponse = createCall();
        result.addSource(apiResponse, response -> {
            // Only the first answer is used.
            result.removeSource(apiResponse);
            if (response instanceof ApiSuccessResponse) {
                // Read here on the main thread, so the saved body and the reported body are the
                // same object.
                T body = ((ApiSuccessResponse<T>) response).getBody();
                appExecutors.diskIO().execute(() -> {
                    saveCallResult(body);
                    appExecutors.mainThread().execute(() -> result.setValue(Resource.success(body)));
                });
            } else if (response instanceof ApiErrorResponse) {
                ApiErrorResponse<T> error = (ApiErrorResponse<T>) response;
                // An error carries no data; its code is 0 when no answer came.
                result.setValue(Resource.error(error.getErrorMessage(), null,
                        new Resource.Error(error.getCode())));
            } else {
                // Any other answer, such as a 204 or a Void body, is reported as success with null
                // data.
                result.setValue(Resource.success(null));
            }
        });
    }

    public LiveData<Resource<T>> asLiveData() {
        return result;
    }

    /**
     * Stores a successful answer; nothing by default.
     */
    @WorkerThread
    protected void saveCallResult(T item) {
    }

    @MainThread
    protected abstract LiveData<ApiResponse<T>> createCall();
}
