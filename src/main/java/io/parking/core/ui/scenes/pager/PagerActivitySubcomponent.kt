/*
 * Dagger subcomponent that injects PagerActivity. Its Builder is the AndroidInjector.Factory to
 * bind under PagerActivity's class key.
 */
package io.parking.core.ui.scenes.pager

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface PagerActivitySubcomponent : AndroidInjector<PagerActivity> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<PagerActivity>()
}
