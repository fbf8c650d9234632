/*
 * Exposes the PayPal delete call; each read of deletePayPalResult calls the repository again
 * rather than caching a result.
 */
package io.parking.core.ui.account.paypal

import androidx.lifecycle.ViewModel
import io.parking.core.data.user.UserRepository

class EditPayPalViewModel(private val repository: UserRepository) : ViewModel() {

    val deletePayPalResult get() = repository.deletePayPal()
}
