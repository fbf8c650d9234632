/*
 * Holds a one-shot loading flag as a SingleLiveEvent.
 */
package io.parking.core.ui.payment

import androidx.lifecycle.ViewModel
import io.parking.core.ui.format.SingleLiveEvent

class LoadingViewModel : ViewModel() {
    val loading = SingleLiveEvent<Boolean>()
}
