/*
 * Drives the launch screen from AutoLoginViewModel. Each analytics event it emits is logged, and
 * each state change either shows a blocking update prompt, keeps waiting, or moves on. Moving on
 * runs AuthClient.isLoggedIn on the IO scheduler. Back on the main thread, it either starts
 * onboarding with the legacy login details the view model holds, or starts PagerActivity and
 * finishes the splash activity. Injection happens in onFirstViewCreated, before onViewBound reads
 * the injected fields.
 */
package io.parking.core.ui.upgrade

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.auth.AuthClient
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.ActivityLauncher
import io.parking.core.ui.scenes.pager.PagerActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The first screen: waits for the update check and the legacy auto-login, then asks for an update,
 * or opens the main screen for a signed-in user, or onboarding.
 */
class SplashController : BaseController() {

    @Inject lateinit var viewModel: AutoLoginViewModel
    @Inject lateinit var authClient: AuthClient
    @Inject lateinit var activityLauncher: ActivityLauncher

    override val screenName = "splash"

    override fun onFirstViewCreated() {
        ConductorInjection.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_splash, container, false)

    override fun onViewBound(view: View) {
        viewModel.events.observe(this, Observer { event ->
            event?.let { analytics.logEvent(it.event, android.os.Bundle()) }
        })
        viewModel.state.observe(this, Observer { state ->
            when (state) {
                AutoLoginViewModel.LoginState.UPDATE_REQUIRED -> showUpdatePrompt()
                // A null state is treated like LOADING, so the screen keeps waiting.
                AutoLoginViewModel.LoginState.LOADING, null -> Unit
                else -> continueAs(state)
            }
        })
    }

    private fun showUpdatePrompt() {
        // The prompt needs an activity; while the controller is detached, nothing is shown.
        val activity = activity ?: return
        // The dialog is not cancelable, so neither the back key nor a tap outside it dismisses the
        // prompt.
        AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_required_action, null)
                .show()
                // Set on the shown button, so opening the store listing leaves the prompt up while the update is required.
                .getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { activityLauncher.openPlayStoreListing(activity) }
    }

    private fun continueAs(state: AutoLoginViewModel.LoginState) {
        // isEmpty gives true when isLoggedIn completes without a value, and that is read as signed
        // out; the subscription joins disposables so it ends with the controller's other
        // subscriptions.
        disposables.add(authClient.isLoggedIn()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .isEmpty
                .subscribe { signedOut ->
                    val activity = activity ?: return@subscribe
                    // When signed out, onboarding gets hints from the state. For example,
                    // ENTER_PIN with a non-blank temporary password sets skipPin, and PASS_FB sets
                    // fbAvailable. The temporary password is always passed as the token.
                    if (signedOut) {
                        activityLauncher.startOnboarding(activity,
                                fbAvailable = state == AutoLoginViewModel.LoginState.PASS_FB,
                                skipPin = state == AutoLoginViewModel.LoginState.ENTER_PIN && viewModel.temporaryPassword.isNotBlank(),
                                loginId = viewModel.phoneNumber,
                                authMethod = viewModel.authMethod,
                                token = viewModel.temporaryPassword)
                    } else {
                        viewModel.observeLoggedIn()
                        activity.startActivity(Intent(activity, PagerActivity::class.java))
                        // Finishing takes the splash off the back stack, so back from the main
                        // screen doesn't return here.
                        activity.finish()
                    }
                })
    }
}
