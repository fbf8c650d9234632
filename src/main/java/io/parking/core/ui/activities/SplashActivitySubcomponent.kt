/*
 * dagger-android uses this subcomponent's generated Builder as the injector factory for
 * SplashActivity.
 */
package io.parking.core.ui.activities

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface SplashActivitySubcomponent : AndroidInjector<SplashActivity> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<SplashActivity>()
}
