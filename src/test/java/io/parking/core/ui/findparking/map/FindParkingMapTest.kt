/*
 * Signs in, opens the find-parking page of the pager and waits until the Mapbox map has drawn zone
 * features, then drives the map with synthetic touch events and checks the rendered features, the
 * bottom sheets and the intents the app starts. openMap fills the shared pager, mapView and map
 * fields, so it must run before rendered, tap or pinch, which all read them. Started activities
 * are read back in order from the shadow application's queue. tearDown clears the remote values as
 * well as closing the harness, so a POI set by one test cannot show up in the next.
 */
package io.parking.core.ui.findparking.map

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import java.time.Duration

/**
 * The find-parking page from the app's start, against the stand-in server: the seeded zones near
 * the user (zone 1) and the remote settings' POI on the map. The locale is the US one, with
 * imperial units: the nearby zones sheet shows whatever the units.
 */
@RunWith(RobolectricTestRunner::class)
class FindParkingMapTest {
    private val harness = AppHarness()
    /**
     * Set by openMap. Reading these before openMap throws UninitializedPropertyAccessException;
     * map is assigned later, inside the getMapAsync callback.
     */
    private lateinit var pager: PagerActivity
    private lateinit var mapView: MapView
    private lateinit var map: MapboxMap

    /**
     * mainStreet is expected inside zone 101 and is where openMap waits for a zone feature.
     * cityHall matches the POI below, whose GeoJSON coordinates are written longitude first:
     * [-89.6501, 39.7990].
     */
    private val mainStreet = LatLng(39.8017, -89.6436)
    private val civicCenter = LatLng(39.7990, -89.6480)
    private val cityHall = LatLng(39.7990, -89.6501)

    @After
    fun tearDown() {
        // setRemoteValues is called on the class rather than on an instance, so this reset keeps
        // one test's POI JSON out of the next test.
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        harness.close()
    }

    /**
     * By default the app starts with an email sign-in. The location test passes harness.start() to
     * reopen without signing in again. Whatever start returns must be a PagerActivity, or the cast
     * throws ClassCastException.
     */
    private fun openMap(start: () -> Activity = { harness.signInByEmail() }) {
        pager = start() as PagerActivity
        // The pages are put in once the settings have loaded.
        harness.waitUntil { pager.findViewById<View>(R.id._mapView) != null }
        pager.selectPage(PagerActivity.Page.FIND_PARKING)
        mapView = pager.findViewById(R.id._mapView)
        // The map arrives asynchronously. The wait below covers both the callback and the first
        // zones being drawn, so callers can use map as soon as openMap returns.
        mapView.getMapAsync { map = it }
        // isInitialized is checked first, so rendered() is never called on an unassigned map.
        harness.waitUntil { this::map.isInitialized && rendered(mainStreet, "zoneLayerId").isNotEmpty() }
    }

    /**
     * Projects the point to screen pixels with the current camera, so results change whenever the
     * camera moves. With no layer names given, Mapbox queries every layer.
     */
    private fun rendered(at: LatLng, vararg layers: String) =
        map.queryRenderedFeatures(map.projection.toScreenLocation(at), *layers)

    /**
     * A down and an up at the same pixel, 50 ms apart and sharing one downTime, form a single tap.
     * Idling the main looper lets the map's click handling and the app's response run before the
     * test asserts.
     */
    private fun tap(at: LatLng) {
        val point: PointF = map.projection.toScreenLocation(at)
        val time = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null when the view is absent, so polling waits can compare the result to a string
     * without throwing.
     */
    private fun text(id: Int) = pager.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun zonesShowOnTheMapAndInTheListAndAZoneSheetParksThere() {
        openMap()
        // single() fails if no feature, or more than one, lies under the point.
        assertEquals("Civic Center Lot", rendered(civicCenter, "zoneLayerId").single().getStringProperty("name"))
        harness.waitUntil { harness.texts(pager).containsAll(listOf("Zone 101", "Main Street", "Zone 202", "Civic Center Lot")) }

        tap(mainStreet)
        harness.waitUntil { text(R.id.zoneDetailNumber) == "Zone 101" }
        assertEquals("Main Street", text(R.id.zoneDetailName))
        harness.click(pager, R.id.zoneDetailParkButton)
        val intent: Intent = shadowOf(harness.app).nextStartedActivity
        assertEquals(ControllerActivity::class.java.name, intent.component!!.className)
        assertEquals(ControllerInstanceKey.CREATE_SESSION_CONTROLLER, intent.getSerializableExtra("CONTROLLER_KEY"))
        // A default of 0 means a missing extra cannot pass as zone 1.
        assertEquals(1L, intent.getLongExtra("ZONE_ID", 0))
    }

    /** Installs a navigation app that opens geo: links. */
    private fun install(app: String) {
        // Registers a package, an activity named "<package>.Navigate" and a VIEW filter for the
        // geo scheme, so implicit geo: intents resolve to it. CATEGORY_DEFAULT is needed because
        // Android only delivers implicit startActivity intents to activities that declare it.
        val packages = shadowOf(harness.app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = app; applicationInfo = ApplicationInfo().apply { packageName = app } })
        val component = ComponentName(app, "$app.Navigate")
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
    }

    /** A POI named in the remote settings (with no title): its sheet, visit link, directions in the navigation app, and closing it. */
    @Test
    fun aPoiOpensItsSheetWithTheVisitLinkAndDirections() {
        // The properties name, address, spaces, link and link_title are what the sheet's title,
        // address, space count and visit button are checked against.
        FirebaseRemoteConfig.setRemoteValues(mapOf("mapbox_poi_json" to """{"type":"FeatureCollection","features":[{"type":"Feature",
            "geometry":{"type":"Point","coordinates":[-89.6501,39.7990]},"properties":{"name":"City Hall","address":"300 S 7th St",
            "spaces":40,"link":"https://example.com/city-hall","link_title":"Visit"}}]}"""))
        openMap()
        tap(cityHall)
        harness.waitUntil { text(R.id.poiDetailBottomSheetTitle) == "City Hall" }
        assertEquals("300 S 7th St", text(R.id.poiDetailBottomSheetPOIAddress))
        assertEquals("40", text(R.id.poiDetailBottomSheetSpaceCount))
        harness.click(pager, R.id.poiDetailBottomSheetVisitButton)
        assertEquals("https://example.com/city-hall", shadowOf(harness.app).nextStartedActivity.dataString)

        // With only the first navigation package installed, the expected link is a query with a
        // label. After the second is also installed, it is bare coordinates. Either way 39.7990
        // prints as 39.799, because Double.toString drops trailing zeros.
        install("com.google.android.apps.maps")
        harness.click(pager, R.id.poiDetailBottomSheetDirectionsButton)
        assertEquals("geo:0,0?q=39.799,-89.6501(City Hall)", shadowOf(harness.app).nextStartedActivity.dataString)
        install("com.waze")
        harness.click(pager, R.id.poiDetailBottomSheetDirectionsButton)
        assertEquals("geo:39.799,-89.6501", shadowOf(harness.app).nextStartedActivity.dataString)

        harness.click(pager, R.id.poiDetailBottomSheetCloseButton)
        // Each poll advances the looper by 100 ms so the sheet's dismissal can make progress. The
        // wait ends once the tagged fragment is found and is no longer added.
        harness.waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pager.supportFragmentManager.findFragmentByTag("POI_DETAIL_BOTTOM_SHEET_FRAGMENT")?.isAdded == false
        }
    }

    /** Two fingers spreading from the map's centre: a pinch. */
    private fun pinch() {
        val cx = mapView.width / 2f
        val cy = mapView.height / 2f
        val start = SystemClock.uptimeMillis()
        // Pointer 0 sits at cx - spread and pointer 1 at cx + spread, on the same row. Every event
        // shares the down time start. The first down and the last up pass fingers = 1, so they
        // carry pointer 0 only.
        fun event(action: Int, time: Long, spread: Float, fingers: Int = 2) = MotionEvent.obtain(start, time, action, fingers,
            Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(fingers) { MotionEvent.PointerCoords().apply { x = if (it == 0) cx - spread else cx + spread; y = cy; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Puts pointer index 1 into the action's index bits (1 shl 8), so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start, 20f, 1))
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, start + 10, 20f))
        // Twelve moves, 16 ms apart, widen the spread by 8 px each: from 28 to 116 px, so the
        // fingers end 232 px apart. The pointer-up reuses 116 so the fingers do not jump.
        for (i in 1..12) mapView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start + 10 + i * 16L, 20f + i * 8f))
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, start + 220, 116f))
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start + 230, 116f, 1))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moved to a zone beyond the first search and pinched, the map offers "search here", which finds it. */
    @Test
    fun searchHereSearchesTheCamerasArea() {
        openMap()
        harness.waitUntil { harness.texts(pager).contains("Main Street") }
        assertTrue("Lakeside Garage" !in harness.texts(pager))
        // The camera jumps straight to a point outside the first search. The test then expects the
        // button to appear only after the pinch gesture.
        map.cameraPosition = CameraPosition.Builder(map.cameraPosition).target(LatLng(39.7600, -89.6200)).build()
        pinch()
        harness.waitUntil { pager.findViewById<View>(R.id.searchHereButton).isShown }
        harness.click(pager, R.id.searchHereButton)
        harness.waitUntil { harness.texts(pager).contains("Lakeside Garage") }
    }

    /** Without the location permission "locate me" offers the app's settings page; with it, the map follows the user. */
    @Test
    fun locateMeOffersTheSettingsWithoutPermissionAndFollowsTheUserWithIt() {
        openMap()
        harness.click(pager, R.id.myLocationFAB)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.buttonConfirm)!!.performClick()
        val settings = shadowOf(harness.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + harness.app.packageName, settings.dataString)

        // The permission is granted and the GPS provider enabled before the app is reopened, so
        // the rebuilt map starts with location access. openMap then reassigns pager, mapView and
        // map.
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(harness.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openMap { harness.start() }
        harness.click(pager, R.id.myLocationFAB)
        harness.waitUntil { map.locationComponent.isLocationComponentEnabled }
        assertEquals(CameraMode.TRACKING, map.locationComponent.cameraMode)
    }

    /** Zoomed out, the zones near each other merge into a cluster; tapping it zooms in. */
    @Test
    fun tappingAClusterZoomsIn() {
        openMap()
        // At zoom 11 the zones near mainStreet are expected to merge into one cluster.
        map.cameraPosition = CameraPosition.Builder(map.cameraPosition).target(mainStreet).zoom(11.0).build()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rendered(mainStreet, "zoneLayerId").isEmpty())
        // Queries every layer. Mapbox marks cluster features with a point_count property, while
        // the zone layer itself draws nothing at this point.
        assertTrue(map.queryRenderedFeatures(map.projection.toScreenLocation(mainStreet)).any { it.hasProperty("point_count") })
        tap(mainStreet)
        // Ten seconds of looper time let the zoom animation finish before the zoom is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(map.cameraPosition.zoom > 11.0)
    }
}
