/*
 * Hosts the main swipeable screen of find parking, active sessions and account pages, and ties its
 * page layout to loaded settings. onCreate sets the layout and starts Mapbox and the notification
 * queue. It then waits for a successful settings load before setupPages builds the pages, so the
 * viewpager has no adapter until then. Page indexes shift with whether find parking is enabled or
 * navigation is locked, so selectPage, onBackPressed and PageChangeListener each repeat the same
 * two-page or three-page test. The session notification service is started in onCreate and stopped
 * in onDestroy, and a false auth state sends the user to onboarding.
 */
package io.parking.core.ui.scenes.pager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.ui.base.BaseActivity
import io.parking.core.ui.account.AccountFragment
import io.parking.core.ui.findparking.map.FindParkingMapFragment
import io.parking.core.ui.format.UserAnalytics
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.quickpark.ActiveSessionsFragment
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.notification.NotificationQueue
import io.parking.core.ui.widgets.viewpager.ViewPagerListenerBase
import javax.inject.Inject
import com.mapbox.mapboxsdk.Mapbox

class PagerActivity : BaseActivity() {

    /**
     * True when the loaded settings carry a non-empty map style URL. It forces the three-page
     * layout, even if find parking is disabled.
     */
    private var navigationLocked = false
    /**
     * Returned by screenName for the base activity.
     */
    private val navigationName = "core_navigation"

    private lateinit var adapter: PagerAdapter

    @Inject lateinit var viewModel: PagerViewModel
    @Inject lateinit var mainNavigationEventHandler: AppNavigator

    /**
     * Each fragment is created once with the activity and reused whenever setupPages builds the
     * list.
     */
    private val accountFragment = AccountFragment()
    private val activeSessionFragment = ActiveSessionsFragment()
    private val findParkingFragment = FindParkingMapFragment()

    /**
     * One instance, attached to the viewpager in setupPages.
     */
    private val pageChangeListener = PageChangeListener()

    /**
     * Assigned in onCreate, so showNotification and enqueueNotifications must not run before
     * onCreate.
     */
    private lateinit var notificationQueue: NotificationQueue

    /**
     * Reads the Mapbox API key from the application's manifest meta-data and initializes the
     * Mapbox singleton with the application context. It runs in onCreate before any page,
     * including the map fragment, is built.
     */
    private fun initMapbox() {
        val appInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA)
        val bundle = appInfo.metaData
        val apiKey = bundle.getString("mapbox.API_KEY")
        Mapbox.getInstance(applicationContext, apiKey)
    }

    /**
     * Find parking goes first when enabled. With true, indexes 0, 1 and 2 are find parking, active
     * sessions and account. With false, 0 is active sessions and 1 is account.
     */
    private fun setupPages(findParkingIsEnabled: Boolean) {

        val fragments = mutableListOf<Fragment>()
        if (findParkingIsEnabled) {
            fragments.add(findParkingFragment)
        }

        fragments.add(activeSessionFragment)
        fragments.add(accountFragment)

        //setup tab adapter and viewpager
        adapter = PagerAdapter(supportFragmentManager, fragments)
        findViewById<CustomViewPager>(ViewIds.viewpager).adapter = adapter

        // Opens on active sessions, which is index 1 with three pages and index 0 with two.
        selectPage(Page.ACTIVE_SESSION)
        findViewById<CustomViewPager>(ViewIds.viewpager)?.addOnPageChangeListener(pageChangeListener)
    }

    enum class Page {
        FIND_PARKING,
        ACTIVE_SESSION,
        ACCOUNT,
    }

    override fun screenName() = navigationName

    fun showNotification(text: String? = null) {
        notificationQueue.show(text)
    }

    fun isNavigationLocked(): Boolean {
        return navigationLocked
    }

    /**
     * The two-page test (find parking off and not locked) must match how setupPages built the list.
     * With two pages, ACTIVE_SESSION is 0 and ACCOUNT is 1. FIND_PARKING falls back to 0.
     */
    fun selectPage(page: Page) {
        // Example: with find parking off and not locked, ACCOUNT selects 1; with the same
        // preference but locked, ACCOUNT selects 2.
        if (!viewModel.isFindParkingEnabled() && !navigationLocked) {
            when (page) {
                Page.ACTIVE_SESSION -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 0
                Page.ACCOUNT -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 1
                Page.FIND_PARKING -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 0
            }
        } else {
            when (page) {
                Page.FIND_PARKING -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 0
                Page.ACTIVE_SESSION -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 1
                Page.ACCOUNT -> findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem = 2
            }
        }
    }

    /**
     * Acts only on an explicit false; a true value does nothing.
     */
    private val authStateObserver = Observer<Boolean> {
        if (it == false) {
            UserAnalytics.reset()
            stopService(Intent(this@PagerActivity, ActiveSessionNotificationService::class.java))
            mainNavigationEventHandler.openOnboardingAndFinish(this@PagerActivity)
        }
    }

    fun enqueueNotifications(vararg configs: MessageBanner) {
        // processNext runs right after enqueueing so the banners start showing at once.
        notificationQueue.enqueue(*configs)
        notificationQueue.processNext()
    }

    /**
     * The settings observer calls this before setupPages, because selectPage inside setupPages
     * reads the flag to pick indexes.
     */
    fun setNavigationLocked(locked: Boolean) {
        navigationLocked = locked
    }

    /**
     * Back from a side page returns to active sessions, and back on active sessions leaves through
     * the default handling. Example: with three pages, account (2) goes to active sessions (1),
     * and back on 1 calls super. A null current item falls to the else branch.
     */
    override fun onBackPressed() {
            val currentItem = findViewById<CustomViewPager>(ViewIds.viewpager)?.currentItem
            if (!viewModel.isFindParkingEnabled() && !navigationLocked) {
                when (currentItem) {
                    1 -> {
                        selectPage(Page.ACTIVE_SESSION)
                    }
                    else -> {
                        super.onBackPressed()
                    }
                }
            } else {
                when (currentItem) {
                    0 -> {
                        selectPage(Page.ACTIVE_SESSION)
                    }
                    2 -> {
                        selectPage(Page.ACTIVE_SESSION)
                    }
                    else -> {
                        super.onBackPressed()
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_pager)

        initMapbox()
        notificationQueue = NotificationQueue(this)

        // Results that are not SUCCESS are ignored, so the pages are built only after a successful
        // load.
        viewModel.getSettings().observe(this, Observer { resource ->
            if (resource.status != Status.SUCCESS) return@Observer
            // This count comes from a fresh preference read, while selectPage and the listener use
            // the value the view model read at its creation. The index mapping assumes both agree.
            val findParkingEnabled = UserPreferences(this).isFindParkingEnabled()

            // Null settings data counts as an empty style URL, so navigation stays unlocked.
            setNavigationLocked(!resource.data?.mapboxStyleUrl.isNullOrEmpty())

            // Example: with find parking off but a style URL present, show is true and three pages
            // are built.
            val show = findParkingEnabled || isNavigationLocked()
            setupPages(show)
        })
        // From Android O the service is started as a foreground service, and the platform then
        // expects it to call startForeground soon after.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            startService(Intent(this, ActiveSessionNotificationService::class.java))
        } else {
            startForegroundService(Intent(this, ActiveSessionNotificationService::class.java))
        }
    }

    override fun onDestroy() {
        // The adapter is detached only when the activity is not being recreated for a
        // configuration change.
        if (!isChangingConfigurations) findViewById<CustomViewPager>(ViewIds.viewpager).adapter = null
        stopService(Intent(this, ActiveSessionNotificationService::class.java))
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The same observer object is registered again on every resume.
        viewModel.getAuthState().reObserve(this, authStateObserver)
    }

    inner class PageChangeListener : ViewPagerListenerBase() {
        /**
         * Maps the selected position to an analytics event, using the same two-page or three-page
         * test as selectPage.
         */
        override fun onPageSelected(position: Int) {
            var eventName: String = ""

            if (!viewModel.isFindParkingEnabled() && !isNavigationLocked()) {
                if (position == 0) {
                    //active sessions page
                    eventName = if (isSwiping()) "account_exit_swipe" else "account_exit_tap"
                } else if (position == 1) {
                    eventName = if (isSwiping()) "account_swipe" else "account_myaccount"
                }
            } else {
                // Index 0 in the three-page layout is the map page. If fine location is not
                // granted, a banner is queued whose action leads to the app's settings.
                if (position == 0) {
                    if (ContextCompat.checkSelfPermission(this@PagerActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        val packageName = this@PagerActivity.packageName

                        val message = this@PagerActivity.resources?.getString(R.string.gps_message)

                        if (packageName != null &&
                                message != null) {
                            val banner = MessageBanner.create(message)
                            // the banner action opens this app's system settings page
                            banner.setOnAction {
                                val intent = Intent().apply {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    data = Uri.fromParts("package", packageName, null)
                                }
                                startActivity(intent)
                                // After launching settings it shows the queue again with no text.
                                showNotification()
                            }
                            enqueueNotifications(banner)
                        }
                    }
                } else if (position == 1) {
                    //active sessions page
                    eventName = if (isSwiping()) "account_exit_swipe" else "account_exit_tap"
                } else if (position == 2) {
                    eventName = if (isSwiping()) "account_swipe" else "account_myaccount"
                }
            }

            // Called on every selection with a new empty Bundle.
            trackEvent(eventName, Bundle())
        }
    }
}
