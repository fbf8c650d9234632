/*
 * Shows parking zones and static points of interest on a Mapbox map, with clustered pins, a
 * pulsing highlight for the selected feature and optional user location tracking, all driven by
 * LiveData on NearbyZonesViewModel. onActivityCreated attaches the observers. A successful
 * settings load stores the style URL, asks the map for MapReadyListener, builds the nearby-zones
 * bottom sheet and creates the clustered POI source. populateZones adds the images, sources and
 * layers once the style is loaded, and later calls only swap the zone data. Map taps and camera
 * targets resolve to a feature that is copied into "selectedZoneSource", while camera-idle and
 * pinch events send the search radius and search state back to the view model.
 */
package io.parking.core.ui.findparking.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.StandardScaleGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.all
import com.mapbox.mapboxsdk.style.expressions.Expression.concat
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.gte
import com.mapbox.mapboxsdk.style.expressions.Expression.has
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.lt
import com.mapbox.mapboxsdk.style.expressions.Expression.toNumber
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.BitmapUtils
import com.passportparking.mobile.buffaloroam.R
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.appconfig.AppSettings
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.zone.Zone
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.format.UnitFormat
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState
import io.parking.core.utils.doNothing
import java.util.ArrayList
import javax.inject.Inject

/**
 * The source ids "zones", "staticPOIs" and "selectedZoneSource" and the layer ids "zoneLayerId",
 * "poiLayerId" and "selectedZoneLayer" are used by the methods that add, update and query them, so
 * they must match across all of those methods.
 */
class FindParkingMapFragment : BaseFragment() {

  /**
   * Set in onViewCreated. Map work goes through getMapAsync on it, so calls made while it is null
   * do nothing.
   */
  internal var mapView: MapView? = null
  private lateinit var fusedLocationClient: FusedLocationProviderClient
  /**
   * Written by StyleReadyListener once the style is applied.
   */
  internal var style: Style? = null
  /**
   * Created by MapReadyListener for each map it sets up.
   */
  internal var markerController: MarkerViewManager? = null
  private var searchHereButton: Button? = null
  private var myLocationButton: FloatingActionButton? = null
  /**
   * Chooses between the first, full style setup and later data-only updates in populateZones; it
   * is reset for each new view.
   */
  internal var styleLoaded: Boolean = false
  /**
   * Cleared when a pinch begins and set again when the style loads with location enabled.
   */
  private var followUser = true
  /**
   * One animator is shared by every pulse. Its update and end listeners are removed when an
   * animation ends, so the next pulse drives only its own layer.
   */
  private val pulseAnimator = ValueAnimator()
  override val screenName = "screen_view_find_parking"
  /**
   * Replaced by a new instance on every successful settings load, in setupBottomSheet; its view
   * holds the search-here and location buttons.
   */
  lateinit var findParkingBottomSheetManagerFragment: NearbyZonesBottomSheetFragment
  @Inject lateinit var mainNavigationEventHandler: AppNavigator
  @Inject lateinit var findParkingViewModel: NearbyZonesViewModel
  /**
   * Both delegates are built in onActivityCreated around the same view model, and a tapped feature
   * is sent to both.
   */
  private lateinit var poiMapDelegate: FeatureSelectionHandler
  private lateinit var findParkingMapDelegate: FindParkingMapDelegate

  /**
   * Removes the highlight when the selected zone becomes null after a zone had been selected; a
   * non-null zone changes nothing here.
   */
  private val zoneObserver = object : Observer<Zone> {
    override fun onChanged(zone: Zone?) {
      mapView?.getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(mapboxMap: MapboxMap) {
          if (zone == null && findParkingViewModel.previousZone != null) {
            clearSelectedZone(mapboxMap)
          }
        }
      })
    }
  }

  /**
   * Follows the same rule for features: a null feature after a previous one empties
   * "selectedZoneSource".
   */
  private val featureObserver = object : Observer<Feature> {
    override fun onChanged(feature: Feature?) {
      mapView?.getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(mapboxMap: MapboxMap) {
          if (feature == null && findParkingViewModel.previousFeature != null) {
            clearSelectedZone(mapboxMap)
          }
        }
      })
    }
  }

  /**
   * Expects a non-null target. The camera moves there with the bottom-sheet offset, and the
   * feature under the target is highlighted when the pulse ends.
   */
  private val centerObserver = object : Observer<LatLng> {
    override fun onChanged(latLng: LatLng?) {
      mapView?.getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(mapboxMap: MapboxMap) {
          moveCameraAndSelect(mapboxMap, latLng!!)
        }
      })
    }
  }

  /**
   * Expects a non-null value. It has no effect until the sheet's button has been looked up.
   */
  private val showButtonObserver = object : Observer<Boolean> {
    override fun onChanged(showButton: Boolean?) {
      setSearchHereVisible(showButton!!)
    }
  }

  /**
   * Does nothing until the location button has been found in the bottom sheet's view.
   */
  private val locationEnabledObserver = object : Observer<Boolean> {
    override fun onChanged(locationEnabled: Boolean?) {
      myLocationButton?.apply {
        updateLocationButton(this, locationEnabled!!)
      }
    }
  }

  /**
   * Only a successful zone load redraws the map; loading and error states leave the current pins
   * in place.
   */
  private val zonesResourceObserver = object : Observer<Resource<List<Zone>>> {
    override fun onChanged(resource: Resource<List<Zone>>?) {
      when (resource!!.status) {
        Status.SUCCESS -> populateZones()
        Status.ERROR -> doNothing()
        Status.LOADING -> doNothing()
        else -> {
        }
      }
    }
  }

  /**
   * A null state is ignored. The two detail states reset the toolbar menu, end the zone search and
   * open their detail fragment in the zone-detail container. They stop early if the activity or
   * the view is gone.
   */
  private val screenStateObserver = object : Observer<ScreenState> {
    override fun onChanged(state: ScreenState?) {
      when (state ?: return) {
        // The buttons live in the bottom-sheet fragment's view, so they can be looked up only
        // after it reports its view loaded. Until then, the code that uses them does nothing.
        ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {
          findParkingBottomSheetManagerFragment.view?.apply {
            searchHereButton = this.findViewById(R.id.searchHereButton)
            searchHereButton?.setOnClickListener {
              findParkingViewModel.zoneSearchActive = false
              findParkingViewModel.searchHere()
            }
            myLocationButton = this.findViewById(R.id.myLocationFAB)
            myLocationButton?.apply {
              // Sets the icon from the current locationEnabled value, since the observer may have
              // fired before the button existed.
              updateLocationButton(this, findParkingViewModel.locationEnabled.value == true)
            }
          }
        }
        ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {
          findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
          findParkingViewModel.setHideable(false)
        }
        ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {
          clearToolbarMenuState()
          findParkingViewModel.zoneSearchActive = false
          val fragmentManager = activity?.supportFragmentManager
          val frameContainer = view?.findViewById<FrameLayout>(
              ViewIds.findParkingZoneDetailFrameContainer
          )
          if (fragmentManager == null || frameContainer == null) {
            return
          }
          mainNavigationEventHandler.openZoneDetail(fragmentManager, frameContainer)
        }
        ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
          clearToolbarMenuState()
          findParkingViewModel.zoneSearchActive = false
          val fragmentManager = activity?.supportFragmentManager
          val frameContainer = view?.findViewById<FrameLayout>(
              ViewIds.findParkingZoneDetailFrameContainer
          )
          if (fragmentManager == null || frameContainer == null) {
            return
          }
          mainNavigationEventHandler.openPoiDetail(fragmentManager, frameContainer)
        }
        else -> Unit
      }
    }
  }
  /**
   * Only SUCCESS acts. A style URL triggers map setup through MapReadyListener, the bottom sheet
   * is rebuilt, and POI JSON either refreshes the existing source or creates a new one.
   */
  private val settingsObserver = object : Observer<Resource<AppSettings>> {
    override fun onChanged(resource: Resource<AppSettings>?) {
      when (resource!!.status) {
        Status.SUCCESS -> {
          resource.data?.mapboxStyleUrl?.let {
            findParkingViewModel.styleUrl = it
            mapView?.getMapAsync(MapReadyListener(this@FindParkingMapFragment))
          }
          // Runs on each successful load, even when there is no style URL or no POI data.
          setupBottomSheet()
          resource.data?.poiSourceJson?.let {
            val mapSource = findParkingViewModel.mapSource
            // An existing source gets the new data in place. The return leaves onChanged, so
            // populateZones runs only when the source is first created.
            if (mapSource != null) {
              mapSource.setGeoJson(it)
              return
            } else {
              // Uses the same clustering as the zone source: points merge up to zoom 16, within a
              // cluster radius of 50.
              val clusterOptions = GeoJsonOptions()
                  .withCluster(true)
                  .withClusterMaxZoom(16)
                  .withClusterRadius(50)
                  .withLineMetrics(true)
              val poiCollectionSource: GeoJsonSource =
                GeoJsonSource("staticPOIs", it, clusterOptions)
              findParkingViewModel.mapSource = poiCollectionSource
              // The new source reaches the map here. refreshPoiSource adds it if the style was
              // already set up; otherwise addStyleLayers adds it.
              populateZones()
            }
          }
        }
        else -> Unit
      }
    }
  }

  /**
   * Adds three cluster layers per source, one for each count band in thresholds. Index 0 takes
   * counts of 150 or more, index 1 takes 20 to 149 and index 2 takes 0 to 19, so a cluster of 35
   * points matches only cluster-zone-1 and cluster-poi-1. Nothing is added when the fragment has
   * no context.
   */
  private fun addClusterLayers(style: Style) = context?.let { context ->
    var index = 0
    // Must stay in descending order, because each band's upper bound is the previous entry.
    val thresholds = listOf(150, 20, 0)
    thresholds.forEach { threshold ->
      val pointCount = toNumber(get("point_count"))
      val circles = SymbolLayer("cluster-zone-$index", "zones")
      circles.setProperties(
          PropertyFactory.iconImage("cluster"),
          PropertyFactory.iconSize(literal(0.1)),
          PropertyFactory.iconColor(ContextCompat.getColor(context, R.color.accent))
      )
      circles.setFilter(
          when {
            index == 0 -> all(
                has("point_count"),
                gte(pointCount, literal(threshold))
            )
            else -> all(
                has("point_count"),
                gte(pointCount, literal(threshold)),
                lt(
                    pointCount,
                    literal(thresholds[index - 1])
                )
            )
          }
      )
      style.addLayer(circles)

      val poiCircles = SymbolLayer("cluster-poi-$index", "staticPOIs")
      poiCircles.setProperties(
          PropertyFactory.iconImage("cluster"),
          PropertyFactory.iconSize(literal(0.1)),
          PropertyFactory.iconColor(ContextCompat.getColor(context, R.color.accent))
      )
      poiCircles.setFilter(
          when {
            index == 0 -> all(
                has("point_count"),
                gte(pointCount, literal(threshold))
            )
            else -> all(
                has("point_count"),
                gte(pointCount, literal(threshold)),
                lt(
                    pointCount,
                    literal(thresholds[index - 1])
                )
            )
          }
      )
      style.addLayer(poiCircles)
      // The index drives both the layer ids and the lookup of the previous threshold.
      index++
    }
  }

  /**
   * Adds white point_count labels for zone and POI clusters. Ignoring placement and allowing
   * overlap keep each label drawn where symbols collide, and the small negative offset lifts the
   * label slightly above the anchor.
   */
  private fun addClusterCountLayers(style: Style) {
    // Add the count labels on top of all layers
    val zoneCount = SymbolLayer("zoneClusterSize", "zones")
    zoneCount.setProperties(
        PropertyFactory.textField(
            Expression.toString(get("point_count"))
        ),
        PropertyFactory.textSize(12f),
        PropertyFactory.textColor(Color.WHITE),
        PropertyFactory.textIgnorePlacement(true),
        PropertyFactory.textOffset(arrayOf(0.0f, -0.15f)),
        PropertyFactory.textAllowOverlap(true)
    )
    style.addLayer(zoneCount)

    val poiCount = SymbolLayer("poiClusterSize", "staticPOIs")
    poiCount.setProperties(
        PropertyFactory.textField(
            Expression.toString(get("point_count"))
        ),
        PropertyFactory.textSize(12f),
        PropertyFactory.textColor(Color.WHITE),
        PropertyFactory.textIgnorePlacement(true),
        PropertyFactory.textOffset(arrayOf(0.0f, -0.15f)),
        PropertyFactory.textAllowOverlap(true)
    )
    style.addLayer(poiCount)
  }

  /**
   * Adds the view model's POI source to the style. Nothing happens before the settings have
   * created the source, or when the style already has "staticPOIs"; that keeps the id unique, so
   * populateZones can call this repeatedly.
   */
  private fun addStaticPoiSource(style: Style) {
    val mapSource = findParkingViewModel.mapSource ?: return
    val styleSource = style.getSource("staticPOIs")
    if (styleSource != null) {
      return
    }
    style.addSource(mapSource)
  }

  /**
   * Each POI's icon color comes from its color property with a "#" prefix, so a color of 00AA55
   * becomes #00AA55; the new layer then gets a size pulse.
   */
  private fun addPoiLayer(style: Style) {
    val mapPois = SymbolLayer("poiLayerId", "staticPOIs")
    mapPois.setProperties(
        PropertyFactory.iconImage("unselectedZone"),
        PropertyFactory.iconSize(literal(0.1)),
        PropertyFactory.iconColor(concat(literal("#"), get("color")))
    )
    style.addLayer(mapPois)
    animatePulse(mapPois)
  }

  /**
   * Draws whatever selectFeatureAtPoint copied into "selectedZoneSource" with the selected icon;
   * clearSelectedZone empties it again.
   */
  private fun addSelectedZoneLayer(style: Style) = context?.let { context ->
    val selectedZone = SymbolLayer("selectedZoneLayer", "selectedZoneSource")
    selectedZone.setProperties(
        PropertyFactory.iconImage("selectedZone"),
        PropertyFactory.iconSize(literal(0.1)),
        PropertyFactory.iconColor(ContextCompat.getColor(context, R.color.accent))
    )
    style.addLayer(selectedZone)
  }

  /**
   * Starts empty and is filled only when a feature is selected.
   */
  private fun addSelectedZoneSource(style: Style) {
    val geoJsonSource = GeoJsonSource("selectedZoneSource")
    style.addSource(geoJsonSource)
  }

  /**
   * Converts each zone to a feature and adds them as the clustered "zones" source. It runs only in
   * the first setup; updateZoneSource swaps the data after that. Nothing is added without a
   * context.
   */
  private fun addZoneSource(zones: List<Zone>, style: Style) = context?.let { activeContext ->
    val pins = ArrayList<Feature>(zones.size)
    zones.forEach {
      pins.add(
          Feature.fromJson(
              it.toGeoJsonItem(
                  false,
                  ContextCompat.getColor(
                      activeContext, R.color.accent
                  )
              )
          )
      )
    }
    val collection: FeatureCollection = FeatureCollection.fromFeatures(pins)
    val options = GeoJsonOptions()
        .withCluster(true)
        .withClusterMaxZoom(16)
        .withClusterRadius(50)
        .withLineMetrics(true)
    val source = GeoJsonSource("zones", collection, options)
    style.addSource(source)
  }

  /**
   * Draws single zones with the unselected icon in the accent color and starts a size pulse as it
   * is added.
   */
  private fun addZoneLayer(style: Style) = context?.let { context ->
    val pins = SymbolLayer("zoneLayerId", "zones")
    pins.setProperties(
        PropertyFactory.iconImage("unselectedZone"),
        PropertyFactory.iconSize(literal(0.1)),
        PropertyFactory.iconColor(ContextCompat.getColor(context, R.color.accent))
    )
    style.addLayer(pins)
    animatePulse(pins)
  }

  /**
   * Moves the camera to the view model's offset target over 1000 ms and pulses the selected layer;
   * at the pulse's end, the feature at latLng is selected. Both animations last 1000 ms, so the
   * lookup runs about when the camera stops.
   */
  private fun animateToZoneAndHighlight(latLng: LatLng, mapboxMap: MapboxMap) {
    // The offset is half the sheet height expressed in latitude. A null position leaves the camera
    // where it is.
    val position: CameraPosition? =
      findParkingViewModel.offsetCameraTarget(getCameraTargetOffset(mapboxMap))
    if (position != null) {
      mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
    }
    val selectedLayer = mapboxMap.style?.getLayer("selectedZoneLayer")
    selectedLayer?.apply {
      animatePulse(this, latLng, mapboxMap)
    }
  }

  /**
   * Animates the layer's icon size from 0.001 to 0.1 over 1000 ms with a bounce. When a map and a
   * point are given, the end listener selects the feature at that point.
   */
  private fun animatePulse(
    pulseLayer: Layer,
    latLng: LatLng? = null,
    mapboxMap: MapboxMap? = null
  ) {
    pulseAnimator.setObjectValues(0.001f, 0.1f)
    pulseAnimator.duration = 1000
    pulseAnimator.setInterpolator(BounceInterpolator())
    pulseAnimator.addUpdateListener {
      pulseLayer.setProperties(
          PropertyFactory.iconSize(
              pulseAnimator.animatedValue as Float
          )
      )
    }
    // Records whether a selection succeeded. It is a one-element array so the listener object can
    // write to it.
    val finished: BooleanArray = booleanArrayOf(false)
    pulseAnimator.start()
    pulseAnimator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationEnd(animation: Animator) {
        pulseAnimator.removeAllUpdateListeners()
        pulseAnimator.removeListener(this)
        // Only selection calls pass mapboxMap and latLng; the pulses started during layer setup
        // skip this step.
        if (!finished[0] && mapboxMap != null && latLng != null) {
          finished[0] = selectFeatureAtPoint(mapboxMap, latLng)
        }
      }

      override fun onAnimationCancel(animation: Animator) {}

      override fun onAnimationStart(animation: Animator) {}

      override fun onAnimationRepeat(animation: Animator) {}
    })
  }

  /**
   * Needs both the fine location permission and an enabled GPS provider. As a side effect it
   * pushes the result into locationEnabled.
   */
  private fun hasLocationPermission(): Boolean {
    // Returns false without updating locationEnabled when the fragment is detached.
    val context = context ?: return false
    val permission = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION)
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return if (permission == PermissionChecker.PERMISSION_GRANTED &&
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    ) {
      findParkingViewModel.updateLocationEnabled(true)
      true
    } else {
      findParkingViewModel.updateLocationEnabled(false)
      false
    }
  }

  private fun clearSelectedZone(mapboxMap: MapboxMap) {
    (mapboxMap.style?.getSource(
        "selectedZoneSource"
    ) as GeoJsonSource?)?.apply {
      // The cast picks the FeatureCollection overload of setGeoJson, since a bare null would match
      // several overloads. The source becomes empty and the highlight disappears.
      setGeoJson(null as FeatureCollection?)
    }
  }

  /**
   * Reached from updateLocationButton, from the location button's click and from
   * MapLoadedListener. It does nothing until locationEnabled is true, or while the fragment has no
   * context.
   */
  @SuppressLint("MissingPermission")
  internal fun enableLocationComponent(mapboxMap: MapboxMap, loadedMapStyle: Style) {
    if (findParkingViewModel.locationEnabled.value != true) {
      return
    }

    val activeContext: Context? = context
    if (activeContext == null) {
      return
    }
    // With permission, the component tracks the user with compass rendering and a custom icon.
    // Without it, the request result goes to locationEnabled, whose observer updates the button and
    // runs this again.
    if (PermissionsManager.areLocationPermissionsGranted(activeContext)) {
      // An accuracy alpha of 0 hides the accuracy circle, leaving only the custom current-location
      // drawable.
      val customLocationComponentOptions =
        LocationComponentOptions.builder(activeContext).accuracyAlpha(0.0f)
            .foregroundDrawable(R.drawable.ic_current_location)
            .build()
      val locationComponentActivationOptions = LocationComponentActivationOptions
          .builder(activeContext, loadedMapStyle).apply {
            locationComponentOptions(
                customLocationComponentOptions
            )
          }.build()
      mapboxMap.locationComponent.apply {
        activateLocationComponent(locationComponentActivationOptions)
        isLocationComponentEnabled = true
        // Tracking mode keeps the camera on the user, and compass mode draws the heading.
        cameraMode = CameraMode.TRACKING
        renderMode = RenderMode.COMPASS
      }
    } else if (activity != null) {
      // The subscription is kept in disposables. A denial sends false to locationEnabled, which
      // switches the button to the error icon.
      disposables.addDisposable(
          RxPermissions(activity as Activity).request(ACCESS_FINE_LOCATION)
              .subscribe {
                findParkingViewModel.updateLocationEnabled(it)
              }
      )
    }
  }

  /**
   * Treats poiSheetHeight as a pixel height and returns the latitude span of half of it. Example:
   * 600 px on a 1200 px map spanning 0.02° gives 300 / 1200 × 0.02 = 0.005°.
   */
  private fun getCameraTargetOffset(mapboxMap: MapboxMap): Double {
    val halfHeight = findParkingViewModel.poiSheetHeight / 2.0
    val mapBounds = mapboxMap.projection.visibleRegion.latLngBounds
    return halfHeight / mapboxMap.height * (mapBounds.latNorth - mapBounds.latSouth)
  }

  /**
   * Sets up the location dialog. Confirm opens this app's details screen in system settings and
   * closes the dialog; cancel only closes it. onResume reads the permission again when the user
   * comes back.
   */
  private fun setupLocationSettingsDialog(
    view: View,
    dialog: AlertDialog,
    activity: Activity
  ) {
    val confirmButton = view.findViewById(R.id.buttonConfirm) as Button
    val cancelButton = (view.findViewById(R.id.buttonCancel) as Button)
    confirmButton.setOnClickListener {

      activity.packageName?.let { pkg ->
        resources.getString(R.string.gps_message)?.let {

          // Create the intent
          val intent = Intent()

          // Set action
          intent.action = ACTION_APPLICATION_DETAILS_SETTINGS

          // Set data
          val uri = Uri.fromParts("package", pkg, null)
          intent.data = uri

          // Start activity
          startActivity(intent)
          dialog.dismiss()
        }
      }
    }
    cancelButton.setOnClickListener(DismissDialogOnClickListener(dialog))
  }

  /**
   * Runs through getMapAsync, so it waits for a map. The first call adds everything once the style
   * is loaded; later calls replace the zone data and add the POI source if it is still missing.
   * Only zones whose settings have showInMap set are drawn, and missing data gives an empty list.
   */
  private fun populateZones() {
    mapView?.getMapAsync(object : OnMapReadyCallback {
      override fun onMapReady(mapboxMap: MapboxMap) {
        fun zones() =
          findParkingViewModel.nearbyZones.value?.data?.filter {
            it.settings.showInMap
          }
              ?: listOf()
        if (styleLoaded) {
          updateZoneSource(zones(), mapboxMap)
          refreshPoiSource(mapboxMap)
        } else {
          // Set before the style callback runs, so a call in between goes to the update branch.
          // There, the missing "zones" source makes the update a no-op, and the callback's fresh
          // read of the zones covers that data.
          styleLoaded = true
          mapboxMap.getStyle(Style.OnStyleLoaded { style ->
            // Zones that arrived while the style loaded are read again here.
            addStyleLayers(zones(), style)
            // When location is on, following resumes and the button refresh enables the location
            // component.
            if (findParkingViewModel.locationEnabled.value == true) {
              followUser = true
              myLocationButton?.apply {
                updateLocationButton(this, true)
              }
            }
          })
        }
      }
    })
  }

  /**
   * Projects latLng to a screen point and looks for rendered zone pins, then POI pins. The first
   * match, so a zone before a POI, is copied into "selectedZoneSource". When nothing is there, it
   * returns false and leaves the source unchanged.
   */
  private fun selectFeatureAtPoint(mapboxMap: MapboxMap, latLng: LatLng): Boolean {
    val pos: PointF = mapboxMap.projection.toScreenLocation(latLng)
    val features: ArrayList<Feature> = ArrayList()
    features.addAll(
        mapboxMap.queryRenderedFeatures(
            pos,
            "zoneLayerId"
        )
    )
    features.addAll(
        mapboxMap.queryRenderedFeatures(
            pos,
            "poiLayerId"
        )
    )
    val feature = features.firstOrNull() ?: return false
    (mapboxMap.style?.getSource(
        "selectedZoneSource"
    ) as GeoJsonSource?)?.apply {
      setGeoJson(feature)
    }
    return true
  }

  /**
   * With enabled false, the button shows the error icon. Otherwise it shows the normal icon, and
   * the location component is enabled once the map has a style. The click listener is replaced on
   * each call so it matches the latest value: it either re-enables tracking or opens the
   * enable-location dialog.
   */
  private fun updateLocationButton(button: FloatingActionButton, enabled: Boolean) {
    when {
      !enabled -> {
        myLocationButton?.setImageDrawable(
            resources.getDrawable(
                R.drawable
                    .ic_location_error, null
            )
        )
      }
      followUser || enabled -> {
        myLocationButton?.setImageDrawable(
            resources.getDrawable(
                R.drawable
                    .ic_location,
                null
            )
        )
        mapView?.getMapAsync(object : OnMapReadyCallback {
          override fun onMapReady(mapboxMap: MapboxMap) {
            mapboxMap.style?.apply {
              enableLocationComponent(mapboxMap, this)
            }
          }
        })
      }
    }
    button.setOnClickListener {
      if (enabled) {
        mapView?.getMapAsync(object : OnMapReadyCallback {
          override fun onMapReady(mapboxMap: MapboxMap) {
            mapboxMap.style?.apply {
              enableLocationComponent(mapboxMap, this)
            }
          }
        })
      } else {
        activity?.apply {
          val builder: AlertDialog.Builder = AlertDialog.Builder(this)
          val inflater = this.layoutInflater
          val rootView = inflater.inflate(
              R.layout.view_enable_location,
              view as ViewGroup, false
          )
          builder.setView(rootView)
          val dialog = builder.create()
          dialog.show()
          setupLocationSettingsDialog(rootView, dialog, this)
        }
      }
    }
  }

  private fun setSearchHereVisible(visible: Boolean) {
    searchHereButton?.apply {
      visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

  /**
   * Registers the three icons the layers name, as SDF images (the true argument), so iconColor can
   * tint them. A drawable that yields no bitmap is skipped.
   */
  private fun addMarkerImages(style: Style) {
    val unselected: Bitmap? = BitmapUtils.getBitmapFromDrawable(
        resources.getDrawable(R.drawable.ic_zone_location_sdf, null)
    )
    if (unselected != null) {
      style.addImage("unselectedZone", unselected, true)
    }
    val selected: Bitmap? = BitmapUtils.getBitmapFromDrawable(
        resources.getDrawable(R.drawable.ic_zone_selected_sdf, null)
    )
    if (selected != null) {
      style.addImage("selectedZone", selected, true)
    }
    val clusterImage: Bitmap? = BitmapUtils.getBitmapFromDrawable(
        resources.getDrawable(R.drawable.ic_zone_cluster_sdf, null)
    )

    if (clusterImage != null) {
      style.addImage("cluster", clusterImage, true)
    }
  }

  /**
   * Called by MapReadyListener for each map it sets up.
   */
  internal fun setupMapListeners(mapboxMap: MapboxMap) {
    mapboxMap.addOnCameraIdleListener(object : MapboxMap.OnCameraIdleListener {
      override fun onCameraIdle() {
        // StyleReadyListener restores this stored position on the next style load.
        findParkingViewModel.cameraPosition = mapboxMap.cameraPosition
        val northEast = mapboxMap.projection.visibleRegion.latLngBounds.northEast
        val southWest = mapboxMap.projection.visibleRegion.latLngBounds.southWest
        // Half of the corner-to-corner distance in meters becomes the search radius: a 3000 m
        // diagonal gives 1500.
        val distance = northEast.distanceTo(southWest)
        findParkingViewModel.setSearchRadius((distance / 2).toInt())
      }
    })
    mapboxMap.addOnScaleListener(object : MapboxMap.OnScaleListener {
      override fun onScale(detector: StandardScaleGestureDetector) {}

      override fun onScaleEnd(detector: StandardScaleGestureDetector) {
        findParkingViewModel.zoneSearchActive = true
      }

      // A pinch ends user following and shows the unfocused icon until updateLocationButton next
      // sets the icon.
      override fun onScaleBegin(detector: StandardScaleGestureDetector) {
        followUser = false
        findParkingViewModel.ensureSheetShown()

        myLocationButton?.setImageDrawable(
            resources.getDrawable(
                R.drawable.ic_location_unfocused, null
            )
        )
      }
    })

    // Hits are checked in order: zone pins, then the highlighted feature, then POI pins. The first
    // hit goes to both delegates. A tap on any other rendered feature, such as a cluster or a
    // base-map feature, zooms using zoomForRadius and the duration it returns.
    mapboxMap.addOnMapClickListener { latLng ->
      val pos: PointF = mapboxMap.projection.toScreenLocation(latLng)
      val zoneFeatures = mapboxMap.queryRenderedFeatures(pos, "zoneLayerId")
      val selectedFeatures = mapboxMap.queryRenderedFeatures(pos, "selectedZoneLayer")
      val poiFeatures = mapboxMap.queryRenderedFeatures(pos, "poiLayerId")
      val features = ArrayList<Feature>()
      features.addAll(zoneFeatures)
      features.addAll(selectedFeatures)
      features.addAll(poiFeatures)
      val feature: Feature? = features.firstOrNull()
      if (feature != null) {
        findParkingMapDelegate.selectFeature(feature = feature)
        poiMapDelegate.onFeatureSelected(feature)
      } else {
        val renderedFeatures = mapboxMap.queryRenderedFeatures(pos)
        val feature = renderedFeatures.firstOrNull()
        if (feature != null) {
          val cameraPosition = mapboxMap.cameraPosition
          val update = findParkingViewModel.zoomForRadius(latLng, cameraPosition)
          mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(update.first), update.second)
        }
      }
      // Returning true marks the click as handled by this listener.
      true
    }
  }

  /**
   * With permission and GPS, the fused client's last known location, which can be null, goes to
   * setUserLocation. Otherwise the view model's refreshLocation runs.
   */
  private fun requestLastLocation() = when {
    hasLocationPermission() -> {
      fusedLocationClient.lastLocation.addOnSuccessListener(
        object : OnSuccessListener<Location> {
          override fun onSuccess(location: Location?) {
            findParkingViewModel.setUserLocation(location)
          }
        })
    }
    else -> {
      findParkingViewModel.refreshLocation()
    }
  }

  /**
   * The old highlight disappears at once; the new one appears when the pulse ends.
   */
  private fun moveCameraAndSelect(mapboxMap: MapboxMap, latLng: LatLng) {
    clearSelectedZone(mapboxMap)
    animateToZoneAndHighlight(latLng, mapboxMap)
  }

  private fun refreshPoiSource(mapboxMap: MapboxMap) {
    // Only add the POI source when the style does not have it yet
    if (mapboxMap.style?.getSource("staticPOIs") != null) {
      return
    }
    mapboxMap.style?.let {
      addStaticPoiSource(it)
    }
  }

  /**
   * Rebuilds the zone features the same way as addZoneSource and swaps them into the existing
   * "zones" source. Without that source, nothing changes.
   */
  private fun updateZoneSource(zones: List<Zone>, mapboxMap: MapboxMap) = context?.let { activeContext ->
    val pins = ArrayList<Feature>(zones.size)
    zones.forEach {
      pins.add(
          Feature.fromJson(
              it.toGeoJsonItem(
                  false,
                  ContextCompat.getColor(
                      activeContext, R.color.accent
                  )
              )
          )
      )
    }
    val source = mapboxMap.style?.getSource("zones") as GeoJsonSource?
    val collection: FeatureCollection = FeatureCollection.fromFeatures(pins)
    source?.setGeoJson(collection)
  }

  /**
   * Order matters. Images come first so the icon names resolve, sources come before the layers
   * that read them, and later layers draw above earlier ones, so cluster icons cover the pins and
   * the count labels, added last, sit on top.
   */
  private fun addStyleLayers(zones: List<Zone>, style: Style) {
    addMarkerImages(style)
    addStaticPoiSource(style)
    addZoneSource(zones, style)
    addPoiLayer(style)
    addZoneLayer(style)
    addSelectedZoneSource(style)
    addSelectedZoneLayer(style)
    addClusterLayers(style)
    addClusterCountLayers(style)
  }

  /**
   * Puts a new bottom-sheet fragment in the nearby-zones container, replacing any earlier one with
   * the same tag, then asks for the nearby-sheet state. The transaction is skipped when the
   * activity is gone.
   */
  private fun setupBottomSheet() {
    findParkingBottomSheetManagerFragment = NearbyZonesBottomSheetFragment()
    val transaction = activity?.supportFragmentManager?.beginTransaction()
    transaction?.replace(
        R.id.findParkingNearbyZonesFrameContainer,
        findParkingBottomSheetManagerFragment,
        "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
    )
    transaction?.commit()
    findParkingViewModel.setScreenState(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
  }

  /**
   * MapView needs each lifecycle call forwarded; these overrides pass the calls on after the
   * fragment's own handling.
   */
  override fun onLowMemory() {
    super.onLowMemory()
    mapView?.onLowMemory()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.view_find_parking, container, false)
  }

  override fun onDestroy() {
    super.onDestroy()
    mapView?.onDestroy()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mapView = view.findViewById(R.id._mapView)
    mapView?.onCreate(savedInstanceState)
    // A new view holds a new map, without the sources and layers.
    styleLoaded = false
    initViews(view)
  }

  override fun onPause() {
    super.onPause()
    mapView?.onPause()
  }

  override fun onResume() {
    super.onResume()
    mapView?.onResume()
    // Refreshes locationEnabled on resume, for example after returning from the settings screen.
    hasLocationPermission()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    mapView?.onSaveInstanceState(outState)
  }

  override fun onStart() {
    super.onStart()
    mapView?.onStart()
  }

  override fun onStop() {
    super.onStop()
    mapView?.onStop()
  }

  /**
   * Rebuilds the toolbar with the find-parking menu and an accent-tinted session icon. Tapping
   * that icon logs an event and switches the pager to the active-session page; other items go to
   * the base onOptionsItemSelected.
   */
  override fun clearToolbarMenu(toolbar: Toolbar) {
    super.clearToolbarMenu(toolbar)
    toolbar.inflateMenu(R.menu.menu_find_parking)
    val parkingIcon = toolbar.menu.findItem(R.id.action_active_session_screen)
    parkingIcon.icon
        ?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
    toolbar.setOnMenuItemClickListener { item ->
      if (item.itemId == R.id.action_active_session_screen) {
        analytics.logEvent("find_parking_parking_session_icon")
        (activity as PagerActivity).selectPage(PagerActivity.Page.ACTIVE_SESSION)
        true
      } else {
        superOptionsItemSelected(
            item = item
        )
      }
    }
  }

  /**
   * The delegates and the location client must exist before the observers run. The map is
   * requested once the settings (its style) arrive.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    findParkingMapDelegate = FindParkingMapDelegate(findParkingViewModel)
    poiMapDelegate = FeatureSelectionHandler(findParkingViewModel)
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)
    // Settings are observed last, and their observer is what requests the map and builds the
    // sheet.
    findParkingViewModel.nearbyZones.reObserve(this, zonesResourceObserver)
    findParkingViewModel.selectedZone.reObserve(this, zoneObserver)
    findParkingViewModel.selectedFeature.reObserve(this, featureObserver)
    findParkingViewModel.cameraTarget.reObserve(this, centerObserver)
    findParkingViewModel.screenState.reObserve(this, screenStateObserver)
    findParkingViewModel.searchHereButtonVisible.reObserve(this, showButtonObserver)
    findParkingViewModel.locationEnabled.reObserve(this, locationEnabledObserver)
    findParkingViewModel.format = UnitFormat.of(activity as Context)
    findParkingViewModel.settings.reObserve(this, settingsObserver)
    requestLastLocation()
  }

  override fun onAttach(context: Context) {
    // Injection comes before super.onAttach, so the @Inject fields are set before any later
    // callback uses them.
    AndroidSupportInjection.inject(this)
    super.onAttach(context)
  }

  /**
   * Does nothing when the base fragment has no toolbar.
   */
  private fun clearToolbarMenuState() {
    toolbar?.let { clearToolbarMenu(it) }
  }

  private fun superOptionsItemSelected(item: MenuItem): Boolean = super.onOptionsItemSelected(
      item
  )

  /**
   * The title falls back to an empty string when the fragment has no context.
   */
  private fun initViews(view: View) {
    val appBarLayout: AppBarLayout = view.findViewById(ViewIds.appBarLayout)
    val toolbar: Toolbar = appBarLayout.findViewById(ViewIds.toolbar)
    val title = context?.resources?.getString(R.string.find_parking) ?: ""
    setupToolbar(toolbar, false, title)
  }

}
