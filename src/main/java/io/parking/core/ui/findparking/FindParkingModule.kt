/*
 * Wires dependency injection for the find-parking map fragment, its three bottom sheets and the
 * nearby zones list. Each fragment class is a key in the injector map and is bound to its own
 * subcomponent builder. That subcomponent's Model provides a NearbyZonesViewModel by passing the
 * fragment to ViewModels.of. Because the model is stored in the fragment's activity, all five
 * fragments in one activity receive the same instance and share its state.
 */
package io.parking.core.ui.findparking

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.android.AndroidInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.findparking.map.FindParkingMapFragment
import io.parking.core.ui.findparking.map.NearbyZonesBottomSheetFragment
import io.parking.core.ui.findparking.map.NearbyZonesViewModel
import io.parking.core.ui.findparking.map.PoiDetailBottomSheetFragment
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.screens.findparking.map.NearbyZonesFragment
import io.parking.core.ui.screens.findparking.map.ZoneDetailBottomSheetFragment
import javax.inject.Inject

/**
 * Find parking: the map page and its sheets. They share one NearbyZonesViewModel per activity.
 */
@Module(subcomponents = [FindParkingModule.MapInjector::class, FindParkingModule.NearbySheetInjector::class,
    FindParkingModule.PoiSheetInjector::class, FindParkingModule.ZoneSheetInjector::class,
    FindParkingModule.NearbyListInjector::class])
/**
 * Adding a fragment here takes three parts: a subcomponent listed in the annotation, a Model that
 * provides its view model, and a keyed provider below.
 */
class FindParkingModule {

    /**
     * Dagger Android looks up a fragment's injector by its class, so each key must be the exact
     * class of the fragment that asks for injection.
     */
    @Provides @IntoMap @ClassKey(FindParkingMapFragment::class)
    fun map(builder: MapInjector.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(NearbyZonesBottomSheetFragment::class)
    fun nearbySheet(builder: NearbySheetInjector.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(PoiDetailBottomSheetFragment::class)
    fun poiSheet(builder: PoiSheetInjector.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(ZoneDetailBottomSheetFragment::class)
    fun zoneSheet(builder: ZoneSheetInjector.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(NearbyZonesFragment::class)
    fun nearbyList(builder: NearbyListInjector.Builder): AndroidInjector.Factory<*> = builder

    /** The view model of the fragment's activity, made on first use. */
    class ViewModels @Inject constructor(
        private val zones: ZoneRepository,
        private val preferences: UserPreferences,
        private val settings: AppSettingsRepository
    ) {
        /**
         * ViewModelProvider returns the model already stored for the activity and calls the
         * factory only when none exists. When another fragment later asks for the model, the
         * factory does not run, so the repositories it would pass go unused.
         */
        fun of(fragment: Fragment): NearbyZonesViewModel =
            ViewModelProvider(fragment.requireActivity(), object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds a NearbyZonesViewModel, so it
                // may only be asked for that class, as of does. The cast is unchecked.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NearbyZonesViewModel(zones, preferences, settings) as T
            }).get(NearbyZonesViewModel::class.java)
    }

    /**
     * Each subcomponent injects one fragment type. Its Builder is what the map above returns, and
     * its Model receives the fragment instance being injected.
     */
    @Subcomponent(modules = [MapInjector.Model::class])
    interface MapInjector : AndroidInjector<FindParkingMapFragment> {
        @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<FindParkingMapFragment>()
        /**
         * requireActivity throws if the fragment is not attached, so injection must happen while
         * it is.
         */
        @Module class Model { @Provides fun viewModel(f: FindParkingMapFragment, m: ViewModels) = m.of(f) }
    }

    @Subcomponent(modules = [NearbySheetInjector.Model::class])
    interface NearbySheetInjector : AndroidInjector<NearbyZonesBottomSheetFragment> {
        @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<NearbyZonesBottomSheetFragment>()
        @Module class Model { @Provides fun viewModel(f: NearbyZonesBottomSheetFragment, m: ViewModels) = m.of(f) }
    }

    @Subcomponent(modules = [PoiSheetInjector.Model::class])
    interface PoiSheetInjector : AndroidInjector<PoiDetailBottomSheetFragment> {
        @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<PoiDetailBottomSheetFragment>()
        @Module class Model { @Provides fun viewModel(f: PoiDetailBottomSheetFragment, m: ViewModels) = m.of(f) }
    }

    @Subcomponent(modules = [ZoneSheetInjector.Model::class])
    interface ZoneSheetInjector : AndroidInjector<ZoneDetailBottomSheetFragment> {
        @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<ZoneDetailBottomSheetFragment>()
        @Module class Model { @Provides fun viewModel(f: ZoneDetailBottomSheetFragment, m: ViewModels) = m.of(f) }
    }

    @Subcomponent(modules = [NearbyListInjector.Model::class])
    interface NearbyListInjector : AndroidInjector<NearbyZonesFragment> {
        @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<NearbyZonesFragment>()
        @Module class Model { @Provides fun viewModel(f: NearbyZonesFragment, m: ViewModels) = m.of(f) }
    }
}
