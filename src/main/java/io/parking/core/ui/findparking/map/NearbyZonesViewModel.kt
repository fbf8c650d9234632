/*
 * Holds the state of the find-parking map screen and merges three zone queries into the single
 * `nearbyZones` LiveData. The queries are a lookup by zone number, nearby zones around the user's
 * location, and a search around the camera target. Whichever source emits last wins. Results from
 * the location and camera queries are also cached so `applyFilter` can narrow them on the client.
 * Selection, camera and bottom-sheet setters mostly write a LiveData only when the value actually
 * changes, so observers are not re-notified with the same value. `searchHere` and `searchFor` need
 * `updateCameraPosition` and `setSearchRadius` to have been called first, or building the query
 * throws.
 */
package io.parking.core.ui.findparking.map

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.parking.core.appconfig.AppSettings
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.format.formatDistanceImperial
import io.parking.core.ui.format.formatDistanceMetric
import io.parking.core.ui.format.UnitFormat
import io.parking.core.ui.format.getLocale
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow

class NearbyZonesViewModel(
    private val zoneRepository: ZoneRepository,
    private val preferences: UserPreferences,
    private val settingsRepo: AppSettingsRepository
) : ViewModel() {

    companion object {
        /**
         * Exposed only through `halfExpandedRatio()`, so callers can read it without an instance.
         */
        private const val ratio = 0.385f
        fun halfExpandedRatio(): Float = NearbyZonesViewModel.ratio
    }

    enum class ScreenState() {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET
    }

    var mapSource: GeoJsonSource? = null
    /**
     * Last full result from the location or camera search. Zone-number lookups never write it, so
     * filtering always starts from the last nearby list.
     */
    private var nearbyZonesCopy: Resource<List<Zone>>? = null
    /**
     * Records the zone that was selected before the latest change made by `selectZone`.
     */
    var previousZone: Zone? = null
        private set
    var previousFeature: Feature? = null
        private set
    var cameraPosition: CameraPosition? = null
    var styleUrl: String? = null

    /**
     * Read once at construction; a later change in preferences is not reflected here.
     */
    val unitLabel: String = preferences.unitLabel()
    private val searchQuery: MutableLiveData<SearchQuery> = MutableLiveData()
    private val userLocation: MutableLiveData<Location> = MutableLiveData()
    private val searchRadius: MutableLiveData<Int> = MutableLiveData()
    val nearbyZones: MediatorLiveData<Resource<List<Zone>>> = MediatorLiveData()
    var mode: NearbyZonesList.Mode = NearbyZonesList.Mode.FILTER

    private val zoneNumber: MutableLiveData<String> = MutableLiveData()

    val cameraTarget: MutableLiveData<LatLng> = MutableLiveData()
    val selectedZone: MutableLiveData<Zone> = MutableLiveData()
    val selectedFeature: MutableLiveData<Feature> = MutableLiveData()
    val screenState: MutableLiveData<ScreenState> = MutableLiveData()
    val searchHereButtonVisible: MutableLiveData<Boolean> = MutableLiveData()
    val nearbySheetHideable: MutableLiveData<Boolean> = MutableLiveData()
    val nearbySheetPeekHeight: MutableLiveData<Int> = MutableLiveData()
    val bottomSheetState: MutableLiveData<Int?> = MutableLiveData()
    val nearbySheetState: MutableLiveData<Int> = MutableLiveData()
    val poiSheetState: MutableLiveData<Int> = MutableLiveData()
    val locationEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val poiSheetHeight: Int get() = sheetContentHeight
    /**
     * Stays -1 until `setPoiSheetHeight` is called.
     */
    private var sheetContentHeight: Int = -1
    var format: UnitFormat? = null
    /** The settings the map is drawn with (style and POIs), loaded once per view model. */
    val settings: LiveData<Resource<AppSettings>> = loadSettings()


    /**
     * Seeding `userLocation` before the sources are registered means the location query starts as
     * soon as `nearbyZones` gains an observer.
     */
    init {
        val (lat, lng) = preferences.lastLocation()
        userLocation.value = createLocation(lat, lng)
        registerSources()
    }

    /**
     * Returns -1 when nothing is selected, which the `<= 0` check in `ensureSheetShown` treats as
     * no selection.
     */
    private fun getSelectedZoneId(): Long = selectedZone.value?.id ?: -1

    private fun createLocation(lat: Double, lng: Double): Location {
        return Location("").apply {
            latitude = lat
            longitude = lng
        }
    }

    /**
     * An empty list clears the selection. A non-empty list that lacks the id leaves the current
     * selection as it was.
     */
    private fun selectZoneFromList(zones: List<Zone>, zoneId: Long) {
        if (zones.isEmpty()) {
            // Clear the selected zone
            selectedZone.value = null
        } else {
            // Check that the selected zone is still in the list, otherwise do nothing
            val zone = zones.firstOrNull { it.id == zoneId } ?: return

            selectedZone.value = zone

        }
    }

    /**
     * With no argument it falls back to the stored last location. Setting the value reruns the
     * nearby query even if the coordinates are unchanged.
     */
    fun setUserLocation(newLocation: Location? = null) {
        val (lat, lng) = preferences.lastLocation()
        val location = newLocation ?: createLocation(lat, lng)
        userLocation.value = location
    }

    private fun registerSources() {
        // Get zone by number
        nearbyZones.addSource(Transformations.switchMap(zoneNumber) {
            // A null number produces no lookup. A result switches the list to SEARCH mode and is
            // not cached, so a later filter works on the earlier nearby list.
            it?.let { zoneRepository.getZoneByNumber(it) }
        }) {
            mode = NearbyZonesList.Mode.SEARCH
            nearbyZones.value = it
        }

        // Load nearby zones for the user location
        nearbyZones.addSource(Transformations.switchMap(userLocation) { currentLocation ->
            zoneRepository.getNearbyZones(currentLocation)
        }) { result ->
            nearbyZones.value = result
            nearbyZonesCopy = result
        }

        // Search nearby zones around the camera target
        nearbyZones.addSource(Transformations.switchMap(searchQuery) {
            zoneRepository.getNearbyZones(
                it.searchLocation,
                it.userLocation,
                it.searchRadius
            )
        }) { result ->
            nearbyZones.value = result
            nearbyZonesCopy = result
        }
    }


    /**
     * Throws `IllegalStateException` unless a camera position and a search radius were set
     * beforehand. Distances are still measured from the user's location.
     */
    private fun buildSearchQuery(userLocation: Location): SearchQuery {
        val target: LatLng = cameraPosition?.target
            ?: throw IllegalStateException("Required value was null.")
        val radius: Int = searchRadius.value
            ?: throw IllegalStateException("Required value was null.")

        return SearchQuery(
            Location("").apply {
                latitude = target.latitude
                longitude = target.longitude
            },
            userLocation,
            radius
        )
    }

    fun loadSettings(): LiveData<Resource<AppSettings>> {
        return settingsRepo.loadSettings(true)
    }

    fun observeAvailability(zoneId: Long): LiveData<Resource<ZoneAvailability>> {
        return zoneRepository.getZoneAvailability(zoneId)
    }

    /**
     * The result depends only on camera.zoom, because cos(latitude) and the circumference cancel
     * out: zoom = |log2(50) - camera.zoom - 9| * 0.975. For example, camera.zoom 12 gives
     * |5.644 - 21| * 0.975 ≈ 14.97, and the duration is (14.97 - 12) * 1250 ≈ 3715 ms.
     */
    fun zoomForRadius(center: LatLng, camera: CameraPosition): Pair<CameraPosition, Int> {
        val earthCircum = 4.0075016686E7
        val tileSize = 512.0
        val radiusMeters = 50.0

        val metersPerPixel =
            cos(center.latitude) * earthCircum / 2.0.pow(camera.zoom) / tileSize

        // Zoom level that fits the radius, slightly zoomed out
        val zoom =
            abs(log2(metersPerPixel * radiusMeters / (cos(center.latitude) * earthCircum))) * 0.975

        // Animation duration in milliseconds
        var duration = ((zoom - camera.zoom) * 1250).toInt()

        // Puts a floor of 2000 ms on the animation duration.
        if (duration < 2000) duration = 2000

        // Only the target and zoom change; the current bearing and tilt are kept.
        val position = CameraPosition.Builder()
            .bearing(camera.bearing)
            .tilt(camera.tilt)
            .zoom(zoom)
            .target(center)
            .build()

        return Pair(position, duration)
    }

    fun refreshLocation() {
        // Reassigning the same value makes LiveData dispatch again, which reruns the nearby query
        // through `switchMap`.
        userLocation.value = userLocation.value
    }

    fun updateCameraPosition(position: CameraPosition) {
        cameraPosition = position
    }

    fun searchFor(userLocation: Location) {
        searchQuery.value = buildSearchQuery(userLocation)
    }

    /** Searches the camera's area, with distances from the user's location. */
    fun searchHere() = searchFor(userLocation.value!!)

    fun setPoiSheetHeight(height: Int) {
        sheetContentHeight = height
    }

    /** A selected POI lets the nearby zones sheet hide under its detail sheet. */
    fun setFeatureSelected(selected: Boolean) = setHideable(selected)

    fun setZoneNumber(number: String) {
        zoneNumber.value = number
    }

    /**
     * Writes only on change, so sheet observers are not re-triggered with the same value.
     */
    fun setHideable(enabled: Boolean) {
        if (nearbySheetHideable.value != enabled) {
            nearbySheetHideable.value = enabled
        }
    }

    fun setNearbySheetPeekHeight(height: Int) {
        nearbySheetPeekHeight.value = height
    }

    fun setScreenState(state: ScreenState) {
        if (screenState.value != state) {
            screenState.value = state
        }
    }

    /**
     * An empty filter restores the cached list. Any other filter keeps zones whose number contains
     * it as a case-sensitive substring, e.g. "12" keeps "120" and "312" but drops "21". Status,
     * message and error are copied from the cache. Nothing happens before the first location or
     * camera result arrives.
     */
    fun applyFilter(filterString: String) {
        if (nearbyZonesCopy == null) return
        nearbyZones.value = nearbyZonesCopy?.run {
            if (filterString.isEmpty()) nearbyZonesCopy
            else data?.run {
                mode = NearbyZonesList.Mode.FILTER
                val results = ArrayList<Zone>()

                forEach {
                    if (it.number.contains(filterString)) {
                        results.add(it)
                    }
                }

                Resource(status, results, message, error)
            }
        }
    }

    fun updateLocationEnabled(enabled: Boolean) {
        if (locationEnabled.value != enabled) {
            locationEnabled.value = enabled
        }
    }

    fun onNearbySheetStateChanged(state: Int) {

    }

    fun setNearbySheetState(state: Int) {
        if (nearbySheetState.value != state) {
            nearbySheetState.value = state
        }
    }

    fun setPoiSheetState(state: Int?) {
        if (state != poiSheetState.value) {
            poiSheetState.value = state
        }
    }

    fun onPoiSheetStateChanged(state: Int?) {

    }

    /**
     * Backed by `searchHereButtonVisible`: reading it means the button is shown, and writing it
     * shows or hides the button.
     */
    var zoneSearchActive: Boolean
        get() = searchHereButtonVisible.value == true
        set(active) {
            if (searchHereButtonVisible.value != active) {
                searchHereButtonVisible.value = active
            }
        }

    fun setSearchRadius(radius: Int) {
        searchRadius.value = radius
    }

    /**
     * Choosing the already-selected feature expands the POI sheet instead of reselecting it.
     * Clearing or changing the feature first saves the outgoing one in `previousFeature`.
     */
    fun selectFeature(feature: Feature?) {
        if (feature == null) {
            previousFeature = selectedFeature.value
            selectedFeature.value = null
        } else if (selectedFeature.value == feature) {
            setPoiSheetState(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            previousFeature = selectedFeature.value
            selectedFeature.value = feature
        }
    }

    /**
     * The nearby sheet is collapsed only when no zone is selected.
     */
    fun ensureSheetShown() {
        if (getSelectedZoneId() <= 0) {
            setNearbySheetState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    /**
     * An id of zero or less clears the selection, and the same id again expands the sheet. Any
     * other id is looked up in the current list. If there is no data yet, `previousZone` still
     * changes but the selection does not.
     */
    fun selectZone(zoneId: Long) {
        if (zoneId <= 0) {
            previousZone = selectedZone.value
            selectedZone.value = null
        } else if (selectedZone.value?.id == zoneId) {
            setBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            previousZone = selectedZone.value
            nearbyZones.value?.data?.let { zones ->
                selectZoneFromList(zones, zoneId)
            }
        }
    }

    data class SearchQuery(
        val searchLocation: Location,
        val userLocation: Location,
        val searchRadius: Int
    )

    /**
     * Locales whose country is the US get imperial units; every other country gets metric.
     */
    fun formatDistance(context: Context, distance: Float): String {
        val locale = getLocale(context)

        return if (locale.country == Locale.US.country)
            formatDistanceImperial(distance)
        else
            formatDistanceMetric(distance)
    }

    fun setBottomSheetState(state: Int?) {
        if (state != bottomSheetState.value) {
            bottomSheetState.value = state
        }
    }

    /**
     * Returns null when the user location is unknown. Otherwise it centres on that location with
     * the default zoom, tilt 10 and bearing 0.
     */
    val previousCameraPosition: CameraPosition? get() {
        val location = userLocation.value ?: return null
        return CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .zoom(preferences.defaultZoom())
            .tilt(10.0)
            .bearing(0.0)
            .build()
    }

    /**
     * Subtracts the offset from latitude only, e.g. target 42.88 with offset 0.01 gives 42.87.
     * Without a stored camera position it falls back to the default zoom, tilt 10 and bearing 0.
     */
    fun offsetCameraTarget(offset: Double): CameraPosition? {
        val target = cameraTarget.value ?: return null

        return CameraPosition.Builder()
            .target(LatLng(target.latitude - offset, target.longitude))
            .zoom(cameraPosition?.zoom ?: preferences.defaultZoom())
            .tilt(cameraPosition?.tilt ?: 10.0)
            .bearing(cameraPosition?.bearing ?: 0.0)
            .build()
    }
}
