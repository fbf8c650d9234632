/*
 * Dagger subcomponent that injects an AccountSettingsTarget, with the builder that the Android
 * injector uses to create it.
 */
package io.parking.core.ui.accountsettings

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface AccountSettingsSubcomponent : AndroidInjector<AccountSettingsTarget> {

    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<AccountSettingsTarget>()
}
