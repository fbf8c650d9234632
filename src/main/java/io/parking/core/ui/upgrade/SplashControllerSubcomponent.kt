/*
 * A Dagger subcomponent whose builder creates the injector that fills SplashController's injected
 * fields.
 */
package io.parking.core.ui.upgrade

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface SplashControllerSubcomponent : AndroidInjector<SplashController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<SplashController>()
}
