/*
 * Declares the Dagger Android subcomponent whose builder creates injectors for PayPalAddFragment
 * controllers.
 */
package io.parking.core.ui.paypal

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface PayPalFragmentSubcomponent : AndroidInjector<PayPalAddFragment> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<PayPalAddFragment>()
}
