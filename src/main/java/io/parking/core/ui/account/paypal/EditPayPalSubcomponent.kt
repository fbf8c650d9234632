/*
 * Dagger subcomponent that injects EditPayPalFragment's @Inject fields, with a builder that takes
 * the fragment instance.
 */
package io.parking.core.ui.account.paypal

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface EditPayPalSubcomponent : AndroidInjector<EditPayPalFragment> {

    @Subcomponent.Builder
    abstract class EditPayPalSubcomponentBuilder : AndroidInjector.Builder<EditPayPalFragment>()
}
