/*
 * Mirrors a boolean loading flag onto the confirm button found inside the given view.
 */
package io.parking.core.ui.payments

import android.view.View
import androidx.lifecycle.Observer
import io.parking.core.ViewIds
import io.parking.core.ui.widgets.LoadingButton

class LoadingStateObserver(private val view: View) : Observer<Boolean> {

    override fun onChanged(loading: Boolean?) {
        // A null value counts as not loading.
        view.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(loading ?: false)
    }
}
