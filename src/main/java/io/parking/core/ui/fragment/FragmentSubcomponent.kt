/*
 * Declares the Dagger Android subcomponent whose builder creates injectors for ScreenFragment
 * instances.
 */
package io.parking.core.ui.fragment

import dagger.Subcomponent
import dagger.android.AndroidInjector

@Subcomponent
interface FragmentSubcomponent : AndroidInjector<ScreenFragment> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<ScreenFragment>()
}
