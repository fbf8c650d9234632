/*
 * Exposes a PayPal token request, together with a loading flag that follows the request's status.
 */
package io.parking.core.ui.paypal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.PayPalToken
import io.parking.core.data.user.UserRepository
import javax.inject.Inject

class PayPalViewModel @Inject constructor(
    private val repository: UserRepository
) : ViewModel() {

    /**
     * Set to false with postValue, so the value arrives through the main thread rather than being
     * set directly during construction.
     */
    private val isLoading = MutableLiveData<Boolean>().apply { postValue(false) }

    fun getLoading(): MutableLiveData<Boolean> {
        return isLoading
    }

    /**
     * Each read calls repository.getPayPalToken() again and wraps it in a new mapped LiveData. The
     * map sets isLoading to true on LOADING and to false on any other status, then passes the
     * resource through unchanged.
     */
    val payPalTokenResource: LiveData<Resource<PayPalToken>> get() {
        return Transformations.map(repository.getPayPalToken()) { resource ->
            when (resource.status) {
                Status.LOADING -> isLoading.postValue(true)
                else -> isLoading.postValue(false)
            }
            resource
        }
    }
}
