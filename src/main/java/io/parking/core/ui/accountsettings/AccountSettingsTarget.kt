/*
 * Shows the signed-in user's profile from the view model and sends edits back. Three LiveData
 * streams drive the view: the user fills the fields, loading toggles the save button's spinner,
 * and errors show a banner. Saving reads the fields into one update. Sign-out stops the session
 * service and clears the task before opening onboarding.
 */
package io.parking.core.ui.accountsettings

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.reObserve
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.getUserType
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject

/**
 * Account settings (ControllerActivity ACCOUNT): the user's name and the contact detail that is not
 * their sign-in (phone for email users, email for phone users), the settings screen, and sign-out,
 * which ends at onboarding.
 */
class AccountSettingsTarget : BaseController() {

    override val screenName = "account_settings"

    @Inject
    lateinit var viewModel: AccountSettingsViewModel

    @Inject
    lateinit var navigator: AppNavigator

    /**
     * A null user leaves whatever the fields already hold.
     */
    private val userObserver = Observer<User?> { user -> user?.let { showUser(it) } }

    private val loadingObserver = Observer<Boolean> {
        // A null value counts as not loading.
        view?.findViewById<LoadingButton>(R.id.saveButton)?.isLoading = it == true
    }

    /** Each error is shown once: it is cleared after its banner. */
    private val errorObserver = Observer<AccountSettingsViewModel.UpdateError?> { error ->
        when (error ?: return@Observer) {
            AccountSettingsViewModel.UpdateError.INVALID_INPUT -> showNotification(R.string.error_invalid_input)
            AccountSettingsViewModel.UpdateError.SERVER_ERROR -> showServerError()
        }
        // Without this reset, LiveData would hand the same error to the observer again when the
        // view is bound anew; the null written here returns early above.
        viewModel.errorLiveData.value = null
    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_account_settings, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(R.id.toolbar), true)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.account_settings)

        // The observers are fields, so the same instances are handed over on every bind.
        viewModel.userLiveData.reObserve(this, userObserver)
        viewModel.loadingLiveData.reObserve(this, loadingObserver)
        viewModel.errorLiveData.reObserve(this, errorObserver)

        view.findViewById<LoadingButton>(R.id.saveButton).button?.setOnClickListener {
            analytics.logEvent("account_profile_save")
            // Each tap observes a new save result; only a true value shows the confirmation, and
            // anything else shows nothing here.
            viewModel.updateUser(readUpdates(view)).observe(this, Observer { saved ->
                if (saved == true) showNotification(R.string.profile_updated)
            })
        }
        view.findViewById<Button>(R.id.settingsButton).setOnClickListener {
            navigator.openSettingsScreen(router)
        }
        view.findViewById<Button>(R.id.signOutButton).setOnClickListener { signOut() }
    }

    private fun showUser(user: User) {
        val view = view ?: return
        view.findViewById<TextInputEditText>(R.id.firstNameEditText).setText(user.firstName)
        view.findViewById<TextInputEditText>(R.id.lastNameEditText).setText(user.lastName)
        view.findViewById<TextInputEditText>(R.id.emailEditText).apply {
            setText(user.email)
            // Exactly one of the two contact fields is enabled, and readUpdates sends only the
            // enabled one.
            isEnabled = user.getUserType() == UserType.PHONE
        }
        view.findViewById<TextInputEditText>(R.id.phoneEditText).apply {
            setText(user.phone)
            isEnabled = user.getUserType() != UserType.PHONE
        }
    }

    /** Names always; the email or phone only where it can be edited and is not blank. */
    private fun readUpdates(view: View): UserService.UserUpdates {
        fun field(id: Int) = view.findViewById<TextInputEditText>(id)
        fun editable(id: Int) = field(id).takeIf { it.isEnabled }?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        return UserService.UserUpdates(
            firstName = field(R.id.firstNameEditText).text.toString().trim(),
            lastName = field(R.id.lastNameEditText).text.toString().trim(),
            email = editable(R.id.emailEditText),
            phone = editable(R.id.phoneEditText)
        )
    }

    private fun signOut() {
        analytics.logEvent("account_sign_out")
        // Logout runs even when the controller has no activity; the steps after it need one.
        viewModel.logout()
        val activity = activity ?: return
        // The active-session notification is stopped before the screen is left.
        activity.stopService(Intent(activity, ActiveSessionNotificationService::class.java))
        // NEW_TASK with CLEAR_TASK drops every activity under onboarding, so Back cannot return to
        // the signed-in screens.
        startActivity(Intent(activity, OnBoardingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
