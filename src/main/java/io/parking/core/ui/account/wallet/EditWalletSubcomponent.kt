/*
 * Dagger subcomponent that injects EditWalletFragment's @Inject fields, with a builder that takes
 * the fragment instance.
 */
package io.parking.core.ui.account.wallet

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface EditWalletSubcomponent : AndroidInjector<EditWalletFragment> {

    @Subcomponent.Builder
    abstract class EditWalletSubcomponentBuilder : AndroidInjector.Builder<EditWalletFragment>()
}
