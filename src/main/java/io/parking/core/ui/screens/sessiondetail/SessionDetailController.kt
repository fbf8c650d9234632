/*
 * Injects SmsPreferencesViewModel on first view creation. On each view bind it passes the view,
 * itself as lifecycle owner, the view model, a notification callback and a done callback to
 * bindSmsPreferences, which SmsPreferencesFragment also calls. The done callback removes this
 * controller from its router.
 */
package io.parking.core.ui.screens.sessiondetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.screens.sms.SmsPreferencesViewModel
import io.parking.core.ui.screens.sms.bindSmsPreferences
import javax.inject.Inject

/**
 * Text message alerts in ControllerActivity (after a payment, or from a session's SMS alerts tile);
 * the twin of SmsPreferencesFragment. It closes when done.
 */
class SessionDetailController(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Stores the session id in args under SESSION_ID, the same key SmsPreferencesFragment
         * uses.
         */
        fun create(sessionId: Long) = SessionDetailController(Bundle().apply { putLong("SESSION_ID", sessionId) })
    }

    override val screenName = "sms_preferences"

    @Inject
    lateinit var viewModel: SmsPreferencesViewModel

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_sms_preferences, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // The controller is passed as the LifecycleOwner, so the binder's observers follow the
        // controller's lifecycle.
        bindSmsPreferences(view, this, viewModel, { showNotification(it) }) { removeFromRouter() }
    }
}
