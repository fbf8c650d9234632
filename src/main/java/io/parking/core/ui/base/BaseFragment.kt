/*
 * Fragment counterpart of BaseController, with analytics, toolbar, keyboard and notification
 * helpers. onActivityCreated creates the analytics logger, reports screenName and builds the
 * notification queue, so notifications need that step first. initViews runs on every onResume. The
 * toolbar only ever gets a back arrow that calls the activity's back press directly. onDestroy
 * disposes subscriptions but leaves the notification queue as it is.
 */
package io.parking.core.ui.base

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.analytics.AnalyticsLogger
import io.parking.core.analytics.FirebaseAnalyticsLogger
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.notification.NotificationQueue

abstract class BaseFragment : Fragment() {

    lateinit var analytics: AnalyticsLogger

    /**
     * Disposed in onDestroy; anything added afterwards is disposed at once.
     */
    val disposables = io.reactivex.disposables.CompositeDisposable()

    private var tag: String = "base_controller"

    /**
     * Defaults to "base_controller" unless overridden.
     */
    open val screenName: String get() = tag

    /**
     * Runs on every onResume, so it repeats each time the fragment returns to the foreground.
     */
    open fun initViews() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        analytics = FirebaseAnalyticsLogger(activity as Context)
        analytics.setCurrentScreen(activity as Activity, screenName, null)
        activity?.let { notificationQueue = NotificationQueue(it) }
    }

    override fun onResume() {
        super.onResume()
        initViews()
    }

    var toolbar: Toolbar? = null

    open fun clearToolbarMenu(toolbar: Toolbar) {
        toolbar.menu.clear()
    }

    fun bindToolbar(
            toolbar: Toolbar,
            showNavigation: Boolean = false,
            label: String = ""
    ) {
        this.toolbar = toolbar
        toolbar.title = label

        if (showNavigation) {
            val iconContentDescription: String
            val icon: Drawable?

            iconContentDescription = resources.getString(R.string.content_description_back_button)
            icon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)

            this.toolbar?.navigationIcon = icon
            this.toolbar?.navigationContentDescription = iconContentDescription
            // Unlike the controller, there is no hook here; the click always goes to the
            // activity's back press.
            this.toolbar?.setNavigationOnClickListener { activity?.onBackPressed() }
        }

        // The menu is cleared even when navigation is off.
        toolbar?.let { clearToolbarMenu(it) }
    }

    fun setupToolbar(toolbar: Toolbar, showNavigation: Boolean = false, label: String = "") =
            bindToolbar(toolbar, showNavigation, label)

    fun adjustWindowForInput() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Set in onActivityCreated; using it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationQueue: NotificationQueue

    fun showNotifications(vararg configs: MessageBanner) {
        // Ignored when detached; otherwise the banners are queued and then shown.
        if (activity != null) {
            notificationQueue.add(*configs)
            notificationQueue.show()
        }
    }

    fun showNotification(@StringRes resId: Int) {
        resources?.getString(resId)?.let { showNotifications(MessageBanner.create(it)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    fun showServerError() = showNotification(R.string.server_error)
}
