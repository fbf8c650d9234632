/*
 * Shows details for the selected map point of interest in a bottom sheet, with links out to a
 * booking page or a navigation app. onCreate subscribes the sheet to poiSheetState. onViewCreated
 * builds the hidden sheet, subscribes to selectedFeature, asks the view model for half height and
 * fills in the current feature at once. Each populate or state change reports the sheet's visible
 * height (content height minus its top offset) to the view model. When the sheet becomes hidden,
 * the screen returns to the nearby zones sheet and this fragment is removed from the activity.
 */
package io.parking.core.ui.findparking.map

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.data.reObserve
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.widgets.AlphaButton
import java.util.Locale
import javax.inject.Inject

class PoiDetailBottomSheetFragment : BaseFragment() {
  @Inject lateinit var findParkingViewModel: NearbyZonesViewModel
  @Inject lateinit var mainNavigationEventHandler: AppNavigator

  /**
   * getApplicationInfo throws NameNotFoundException for an absent package, which becomes false. A
   * fragment with no activity also yields false.
   */
  private fun isGoogleMapsInstalled(): Boolean {
    var installed: Boolean
    var info: ApplicationInfo?
    try {
      val packageManager: PackageManager? =
        activity?.packageManager
      info = if (activity != null && packageManager != null) {
        packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
      } else {
        null
      }
      installed = info != null
    } catch (e: PackageManager.NameNotFoundException) {
      installed = false
    }
    return installed
  }

  /**
   * Same check as isGoogleMapsInstalled for another package, and launchNavigation tries this one
   * first.
   */
  private fun isWazeInstalled(): Boolean {
    var installed: Boolean
    var info: ApplicationInfo?
    try {
      val packageManager: PackageManager? =
        activity?.packageManager
      info = if (activity != null && packageManager != null) {
        packageManager.getApplicationInfo("com.waze", 0)
      } else {
        null
      }
      installed = info != null
    } catch (e: PackageManager.NameNotFoundException) {
      installed = false
    }
    return installed
  }

  /**
   * Sizes the sheet once, after the first layout pass, when child heights are known. The listener
   * removes itself so later layouts do not reset the peek height.
   */
  private fun observePeekLayout(view: View) {
    val vto: ViewTreeObserver = view.viewTreeObserver
    vto.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // The collapsed sheet shows exactly the peek content block. The reported height is the
        // content's height minus its top, so content 900 px tall at top 300 gives 600.
        behavior.peekHeight = view.findViewById<ConstraintLayout>(ViewIds.poiDetailPeekContent)
          .height
        findParkingViewModel.setPoiSheetHeight(
          view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
            .height -
          view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
            .top
        )
      }
    })
  }

  private fun setupButtons(
    feature: Feature,
    view: View
  ) {
    val directionsButton: AlphaButton? =
      view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetDirectionsButton)
    if (directionsButton != null) {
      directionsButton.setOnClickListener(object :
        View.OnClickListener {
        override fun onClick(v: View) {
          launchNavigation(feature)
        }
      })
    }
    val closeButton: ImageView? =
      view.findViewById<ImageView?>(ViewIds.poiDetailBottomSheetCloseButton)
    if (closeButton != null) {
      closeButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          // Hide the details sheet and bring the nearby zones sheet back to half height
          findParkingViewModel.setPoiSheetHeight(0)
          findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HIDDEN)
          findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
          // Hiding the behavior fires bottomSheetCallback, which switches the screen state back
          // and removes this fragment. The view-model writes above come first, so the nearby sheet
          // has already been asked for half height.
          behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
      })
    }
  }

  private fun setupBottomSheet(view: View) {
    val container = view.findViewById<ConstraintLayout>(
      ViewIds.poiDetailsBottomSheetContent
    )
    val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(container)
    this.behavior = behavior
    behavior.isHideable = true
    // With fit-to-contents off, the half-expanded state at halfExpandedRatio is available. The
    // sheet starts hidden and opens only when poiSheetState asks for it.
    behavior.isFitToContents = false
    behavior.halfExpandedRatio = NearbyZonesViewModel.halfExpandedRatio()
    behavior.state = BottomSheetBehavior.STATE_HIDDEN
    // The callback is attached after the initial hide, so starting hidden does not run the
    // fragment-removal logic.
    behavior.addBottomSheetCallback(bottomSheetCallback)
    observePeekLayout(view)
  }

  private fun populateDetails(
    feature: Feature,
    view: View
  ) {
    val link: String? = feature.getStringProperty("link")
    // With no link, the visit button and progress bar are both made invisible. With a link, the
    // button is shown and the progress bar hidden. The button is then set to GONE below and shown
    // again only when a link exists.
    val isLinkVisible: Boolean = !(link == null || link.length == 0)
    val isPurchasable: Boolean = !isLinkVisible
    if (isPurchasable) {
      setVisitButtonState(View.INVISIBLE, View.INVISIBLE)
    } else {
      setVisitButtonState(View.VISIBLE, View.INVISIBLE)
    }
    val titleView: TextView? =
      view.findViewById<TextView?>(ViewIds.poiDetailBottomSheetTitle)
    if (titleView != null) {
      titleView.text = feature.getStringProperty("name")
    }
    val addressView: TextView? =
      view.findViewById<TextView?>(ViewIds.poiDetailBottomSheetPOIAddress)
    if (addressView != null) {
      addressView.text = feature.getStringProperty("address")
    }
    val spaceView: TextView? =
      view.findViewById<TextView?>(ViewIds.poiDetailBottomSheetSpaceCount)
    if (spaceView != null) {
      spaceView.setText(feature.getNumberProperty("spaces").toString())
    }
    val visit: AlphaButton? =
      view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetVisitButton)
    if (visit != null) {
      visit.setVisibility(View.GONE)
    }
    val visitLink: String? = feature.getStringProperty("link")
    val hasVisitLink: Boolean = !(visitLink == null || visitLink.length == 0)
    // The label comes from link_title, a JSON object keyed by language code; a device language of
    // "fr" reads titles["fr"]. A missing property, a non-object value or a missing language key
    // each raise a RuntimeException, so the label falls back to the visit string.
    if (hasVisitLink) {
      val locale: Locale = Locale.getDefault()
      val language: String = locale.language
      var linkTitle: String?
      try {
        val json: JsonElement = feature.getProperty("link_title")
        val titles: JsonObject = json.asJsonObject
        val title: JsonElement = titles[language]
        linkTitle = title.asString
      } catch (e: RuntimeException) {
        linkTitle = getString(R.string.visit)
      }
      val visitText: AlphaButton? =
        view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetVisitButton)
      if (visitText != null) {
        visitText.text = linkTitle
      }
      val visitButton: AlphaButton? =
        view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetVisitButton)
      if (visitButton != null) {
        visitButton.setOnClickListener(object :
          View.OnClickListener {
          override fun onClick(v: View) {
            // Each tap logs the link to analytics before opening it. visitLink is non-empty here
            // because this listener is set only inside the hasVisitLink branch.
            analytics.logEvent(
                "Book and Pay", bundleOf(
                "Link" to visitLink
              )
            )
            openUrl(visitLink!!)
          }
        })
      }
      val visitShow: AlphaButton? =
        view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetVisitButton)
      if (visitShow != null) {
        visitShow.setVisibility(View.VISIBLE)
      }
    }
    setupButtons(feature, view)
    val geometry: Geometry? = feature.geometry()
    // Only Point geometries move the camera, with cameraTarget given latitude then longitude.
    if (geometry is Point) {
      val point: Point = geometry
      findParkingViewModel.cameraTarget
        .setValue(LatLng(point.latitude(), point.longitude()))
    }
  }

  /**
   * Opens the first available handler, in this order: the isWazeInstalled package with a plain geo
   * URI, then the isGoogleMapsInstalled package with a labelled query, then any app that takes
   * plain geo URIs. Features whose geometry is not a Point do nothing.
   */
  private fun launchNavigation(feature: Feature) {
    val geometry: Geometry? = feature.geometry()
    if (geometry is Point) {
      val point: Point = geometry
      val navigationIntentUri: Uri =
        Uri.parse("geo:" + point.latitude() + "," + point.longitude())
      // The labelled form puts the coordinates in the query and the feature name in parentheses.
      // Latitude 42.5, longitude -78.9 and name Lot A give geo:0,0?q=42.5,-78.9(Lot A).
      val gmmIntentUri: Uri =
        Uri.parse(
          "geo:0,0?q=" + point.latitude() + "," +
          point.longitude() + "(" +
          feature.getStringProperty("name")
            .toString() +
          ")"
        )
      val wazeIntentUri: Uri =
        Uri.parse(
          "geo:" + point.latitude() + "," + point.longitude()
        )
      val intent: Intent
      intent = if (isWazeInstalled()) {
        Intent(
          Intent.ACTION_VIEW,
          wazeIntentUri
        ).setPackage("com.waze")
      } else if (isGoogleMapsInstalled()) {
        Intent(
          Intent.ACTION_VIEW,
          gmmIntentUri
        ).setPackage("com.google.android.apps.maps")
      } else {
        Intent(Intent.ACTION_VIEW, navigationIntentUri)
      }
      val packageManager: PackageManager? =
        activity?.packageManager
      if (activity != null && packageManager != null) {
        // resolveActivity guards startActivity, so when no app can take the intent the tap does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        }
      }
    }
  }

  /**
   * Works through the fragment's current view, so nothing changes while there is no view.
   */
  private fun setVisitButtonState(
    buttonState: Int,
    progressState: Int
  ) {
    val view: View? = view
    if (view != null) {
      val visitButton: AlphaButton? =
        view.findViewById<AlphaButton?>(ViewIds.poiDetailBottomSheetVisitButton)
      if (visitButton != null) {
        visitButton.visibility = buttonState
      }
    }
    if (view != null) {
      val progressBar: ProgressBar? =
        view.findViewById<ProgressBar?>(ViewIds.poiDetailBottomSheetVisitProgressBar)
      if (progressBar != null) {
        progressBar.visibility = progressState
      }
    }
  }

  /**
   * Hands the link to any app that views it, and calls showServerError when no such app is
   * installed.
   */
  private fun openUrl(urlString: String) {
    try {
      val uri: Uri = Uri.parse(urlString)
      startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (exception: ActivityNotFoundException) {
      showServerError()
    }
  }

  lateinit var behavior: BottomSheetBehavior<*>
  private val bottomSheetCallback: BottomSheetCallback = object : BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      when (newState) {
        // Only the hidden state acts; all other states are ignored. The screen state returns to
        // the nearby zones sheet. This fragment is removed if the activity's fragment manager
        // holds one under the POI_DETAIL_BOTTOM_SHEET_FRAGMENT tag.
        BottomSheetBehavior.STATE_HIDDEN -> {
          findParkingViewModel.setScreenState(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
          val activity: FragmentActivity? = activity
          if (activity != null) {
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val poiBottomSheetFragment =
              fragmentManager.findFragmentByTag("POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            if (poiBottomSheetFragment != null) {
              transaction.remove(poiBottomSheetFragment).commit()
            }
          }
        }
        BottomSheetBehavior.STATE_DRAGGING -> {}
        BottomSheetBehavior.STATE_EXPANDED -> {}
        BottomSheetBehavior.STATE_HALF_EXPANDED -> {}
        BottomSheetBehavior.STATE_COLLAPSED -> {}
        BottomSheetBehavior.STATE_SETTLING -> {}
      }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
  }

  private val stateObserver: Observer<Int>
  private val featureObserver: Observer<Feature>

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // setupBottomSheet must run first because the observers and the close button use behavior.
    setupBottomSheet(view)
    findParkingViewModel.selectedFeature.reObserve(
      this, featureObserver
    )
    findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
    // Calling the observer directly fills the sheet from the current selection during
    // onViewCreated. A null selection leaves the sheet empty.
    featureObserver.onChanged(findParkingViewModel.selectedFeature.value)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered here but using behavior, which is set in onViewCreated. LiveData delivers only
    // from STARTED on, after the view exists.
    findParkingViewModel.poiSheetState.observe(this, stateObserver)
  }

  override fun onAttach(context: Context) {
    AndroidSupportInjection.inject(this)
    super.onAttach(context)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.view_poi_detail_bottom_sheet, container, false)
  }

  init {
    // Applies a requested state only when it differs from the behavior's, then reports the visible
    // height measured at that moment.
    stateObserver = Observer<Int> { state: Int? ->
      if (state != null) {
        if (state != behavior.state) {
          behavior.state = state
          view?.let {
            findParkingViewModel.setPoiSheetHeight(
              it.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
                .height - it.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
                .top
            )
          }
        }
      }
    }
    // A null feature, as FeatureSelectionHandler sets for a tapped feature with an id, is ignored
    // and leaves the shown details in place. Otherwise the height is reported and the views are
    // filled.
    featureObserver = Observer<Feature> { feature: Feature? ->
      if (feature != null) {
        view?.let {
          findParkingViewModel.setPoiSheetHeight(
            it.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
              .height -
            it.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent)
              .top
          )
          populateDetails(feature, it)
        }
      }
    }
  }
}
