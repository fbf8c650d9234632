/*
 * Passes each session resource through unchanged while mirroring its status into the checkout view
 * model's loading state, so a LiveData map over sessions also drives that flag.
 */
package io.parking.core.ui.payments

import androidx.arch.core.util.Function
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.session.Session

/**
 * Only viewModel is kept; quote and sessionId are not stored.
 */
internal class LoadingFlagMapper(quote: Quote, private val viewModel: CheckoutViewModel, sessionId: Long?)
    : Function<Resource<Session>, Resource<Session>> {

    override fun apply(resource: Resource<Session>): Resource<Session> {
        return updateLoading(resource)
    }

    private fun updateLoading(resource: Resource<Session>): Resource<Session> {
        // Only LOADING sets the flag and every other status clears it; postValue delivers the
        // change later on the main thread.
        when (resource.status) {
            Status.LOADING -> {
                viewModel.getLoadingState().postValue(true)
            }
            else -> {
                viewModel.getLoadingState().postValue(false)
            }
        }
        return resource
    }
}
