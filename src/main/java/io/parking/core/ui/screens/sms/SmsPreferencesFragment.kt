/*
 * Same wiring as SessionDetailController, but as a fragment. It is injected in onAttach, inflates
 * the shared layout in onCreateView, and calls bindSmsPreferences in onViewCreated with the view
 * lifecycle owner. The done callback removes the fragment through its parent fragment manager.
 */
package io.parking.core.ui.screens.sms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ui.base.BaseFragment
import javax.inject.Inject

/**
 * Text message alerts after a payment on the active sessions page (over its pages, in
 * activeSessionFragmentContainer); it removes itself when done. SessionDetailController is its
 * twin in ControllerActivity.
 */
class SmsPreferencesFragment : BaseFragment() {

    companion object {
        fun newInstance(sessionId: Long) = SmsPreferencesFragment().apply {
            // The id goes into arguments under SESSION_ID, so create the fragment with newInstance
            // for it to be present.
            arguments = Bundle().apply { putLong("SESSION_ID", sessionId) }
        }
    }

    override val screenName = "sms_preferences"

    @Inject
    lateinit var viewModel: SmsPreferencesViewModel

    override fun onAttach(context: Context) {
        // Injects before super.onAttach so the view model field is set before base-class code
        // runs.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_sms_preferences, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewLifecycleOwner ends the binder's observers with the view, not the fragment.
        bindSmsPreferences(view, viewLifecycleOwner, viewModel, { showNotification(it) }) {
            // parentFragmentManager throws if the fragment is no longer attached, so the done
            // callback must run while it is attached.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
