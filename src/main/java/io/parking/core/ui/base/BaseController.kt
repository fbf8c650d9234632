/*
 * Base Conductor controller that splits view creation into hooks and shares analytics, toolbar,
 * keyboard and notification helpers. onCreateView runs onFirstViewCreated once per instance, then
 * the subclass's createView. A lifecycle listener then calls onViewBound, and onDestroyView calls
 * onViewUnbound. onAttach rebuilds the analytics logger and the notification queue for the current
 * activity, so the notification methods need at least one attach first. bindToolbar picks a close
 * or back icon from the root transaction's push handler, caches that choice in swap and keeps it
 * in saved state. onDestroy clears the queue and disposes the collected subscriptions.
 */
package io.parking.core.ui.base

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.analytics.AnalyticsLogger
import io.parking.core.analytics.FirebaseAnalyticsLogger
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.notification.NotificationQueue

abstract class BaseController : com.bluelinelabs.conductor.archlifecycle.LifecycleController {

    constructor() : super()

    constructor(args: Bundle?) : super(args)

    /**
     * Registered in init, so it fires for every view the controller creates, including recreated
     * ones.
     */
    init {
        // Runs once Conductor has set the controller's view, so `view` is usable there.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) = onViewBound(view)
        })
    }

    lateinit var analytics: AnalyticsLogger

    /**
     * Subclasses add subscriptions here; after onDestroy disposes it, anything added later is
     * disposed immediately by CompositeDisposable.
     */
    val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * A plain field that is not saved in state, so a controller recreated from a bundle runs
     * onFirstViewCreated again.
     */
    private var initialized = false

    private var tag: String = "base_controller"

    /**
     * Falls back to "base_controller" unless a subclass overrides it.
     */
    open val screenName: String get() = tag

    /**
     * Null until the first bindToolbar with navigation computes it. After that it is fixed for
     * this controller and survives state saves under "is_swap".
     */
    private var swap: Boolean? = null

    /**
     * Returns "" instead of throwing when the controller has no activity.
     */
    fun getStringSafe(@StringRes id: Int): String {
        return activity?.resources?.getString(id) ?: ""
    }

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Analytics and the notification queue are rebuilt each time onAttach runs, bound to the current
        // activity.
        analytics = FirebaseAnalyticsLogger(activity as Context)
        analytics.setCurrentScreen(activity as Activity, screenName, null)
        activity?.let { notificationQueue = NotificationQueue(it) }
    }

    /**
     * Called before the first createView of this instance only.
     */
    open fun onFirstViewCreated() { }

    /** Runs each time the view has been created, once it is the controller's view. */
    open fun onViewBound(view: View) { }

    /** Runs when the view is destroyed. */
    open fun onViewUnbound(view: View) { }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        onViewUnbound(view)
    }

    /**
     * Final so the once-only hook cannot be bypassed; subclasses build their views in createView.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        if (!initialized) {
            initialized = true
            onFirstViewCreated()
        }

        return createView(inflater, container)
    }

    var toolbar: Toolbar? = null

    open fun clearToolbarMenu(toolbar: Toolbar) {
        toolbar.menu.clear()
    }

    /**
     * showNavigation defaults to true whenever the router holds more than one controller. The icon
     * is a close icon if closeDeepBackClick is set, or if the root was pushed with a fade or
     * vertical handler and forceBackInsteadOfClose is false; otherwise it is a back arrow. For
     * example, a vertical root with the defaults gives a close icon.
     */
    fun bindToolbar(
            toolbar: Toolbar,
            showNavigation: Boolean = router.backstackSize > 1,
            forceBackInsteadOfClose: Boolean = false,
            label: String = "",
            closeDeepBackClick: Boolean = false
    ) {
        this.toolbar = toolbar
        toolbar.title = label
        if (showNavigation) {
            val iconContentDescription: String?
            val icon: Drawable?
            val rootChangeHandler = router.backstack.first().pushChangeHandler()

            // Computed only once, so a later change to the root does not alter the icon.
            if(swap == null) swap = rootChangeHandler is FadeChangeHandler || rootChangeHandler is com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

            if (closeDeepBackClick || (swap == true && !forceBackInsteadOfClose)) {
                icon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_close)
                iconContentDescription = resources?.getString(R.string.content_description_close_button)
            } else {
                icon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)
                iconContentDescription = resources?.getString(R.string.content_description_back_button)
            }

            this.toolbar?.navigationIcon = icon
            this.toolbar?.navigationContentDescription = iconContentDescription
            // Routed through onNavigateBack so subclasses can replace the default back press.
            this.toolbar?.setNavigationOnClickListener { onNavigateBack() }
        }

        // The menu is cleared on every bind, whether or not navigation was shown.
        toolbar?.let { clearToolbarMenu(it) }
    }

    /**
     * Leaves the label empty and never forces the back arrow.
     */
    fun setupToolbar(toolbar: Toolbar, showUpArrow: Boolean = router.backstackSize > 1, fromActiveSessions: Boolean = false) =
            bindToolbar(toolbar, showNavigation = showUpArrow, closeDeepBackClick = fromActiveSessions)

    open fun onNavigateBack() {
        activity?.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        notificationQueue.clear()
        disposables.dispose()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored only when the key was saved, so a swap that was never computed stays null and
        // is worked out on the next bind.
        if (savedInstanceState.containsKey("is_swap"))
            swap = savedInstanceState.getBoolean("is_swap")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        swap?.let { outState.putBoolean("is_swap", it) }
    }

    fun adjustWindowForInput() {
        // Changes the whole activity window's mode, which persists after this controller goes
        // away.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** The only screen of the activity's own router closes the activity; its banners go on as toasts. */
    fun removeFromRouter() {
        // No parent controller and a backstack of 1 means this is the root of the activity's own
        // router. With two or more controllers, only this one is popped.
        if (parentController == null && router.backstackSize == 1) {
            notificationQueue.toastAll()
            activity?.finish()
        } else router.popController(this)
    }

    /**
     * Set in onAttach; any method here that uses it before the first attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationQueue: NotificationQueue

    fun showNotifications(vararg configs: MessageBanner) {
        // Does nothing when detached; otherwise the banners are queued and then shown.
        if (activity != null) {
            notificationQueue.add(*configs)
            notificationQueue.show()
        }
    }

    fun showNotification(@StringRes resId: Int) {
        // Null resources means there is no activity, so nothing is shown.
        resources?.getString(resId)?.let { showNotifications(MessageBanner.create(it)) }
    }

    fun dismissNotification(id: String? = null) {
        notificationQueue.dismiss(id)
    }

    fun showServerError() = showNotification(R.string.server_error)

    /**
     * Generic errors show the same server_error text.
     */
    fun showGenericError() = showServerError()

    fun showNotificationRes(@StringRes resId: Int) = showNotification(resId)

    fun dismissAll() = notificationQueue.clear()

    /**
     * Same object as disposables, under a second name.
     */
    val compositeDisposable get() = disposables
}
