/*
 * Handles the code page's Continue button. It disables the button and clears the error. It then
 * chains authentication, using the method and identifier held by the activity, with a login check
 * and a terms refresh on an IO thread, and returns to the main thread for the result. Success
 * calls signedIn; a failure in any step re-enables the button and shows the code error.
 */
package io.parking.core.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The sign-in code (PIN) page: exchanges the code sent to the user's email or phone for a session,
 * refreshes the terms documents for the signed-in user, then opens the main screen.
 */
class ScreenFragment : BaseFragment() {

    @Inject lateinit var authClient: AuthClient
    @Inject lateinit var termsRepository: TermsAndConditionsRepository

    override val screenName = "login_code"

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the lateinit fields are set before any later
        // callback reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_login_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity as OnBoardingActivity
        val code = view.findViewById<EditText>(R.id.codeInput)
        val error = view.findViewById<TextView>(R.id.loginError)
        val button = view.findViewById<Button>(R.id.codeContinue)
        button.setOnClickListener {
            // Disabling the button first stops a second request while one is running; it is
            // enabled again only on failure.
            button.isEnabled = false
            error.text = ""
            // The token extra is null when the intent lacks it. doOnSuccess runs on the IO thread,
            // before observeOn, with the value isLoggedIn emits.
            disposables.add(authClient.authenticate(activity.loginMethod, activity.loginId, code.text.toString().trim(), activity.intent?.getStringExtra("token"))
                    .andThen(authClient.isLoggedIn())
                    .doOnSuccess { termsRepository.updateAllDocuments(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ activity.signedIn() }, {
                        button.isEnabled = true
                        error.setText(R.string.login_error_code)
                    }))
        }
    }
}
