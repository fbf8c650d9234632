/*
 * Shows the email page of onboarding. It restores the typed address from a view model that belongs
 * to the activity and shows that model's error and loading state. On Continue it stores the
 * trimmed address, requests a code and, when the request reports success, asks the activity for
 * the code page. Because the model is scoped to the activity rather than the fragment, the address
 * survives switching between pager pages.
 */
package io.parking.core.ui.auth.login.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.login.email.EmailLoginViewModel

/** Sign-in by email: asks the server to send a code to the address, then shows the code page. */
class EmailLoginFragment : BaseFragment() {

    /**
     * Error kinds that onViewCreated maps to messages: bad input or a failed server call.
     */
    enum class ErrorType { INPUT, SERVER }

    override val screenName = "login_email"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_email_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast fails if any other activity hosts the fragment.
        val activity = activity as OnBoardingActivity
        val viewModel = ViewModelProviders.of(activity, activity.viewModelFactory).get(EmailLoginViewModel::class.java)
        val email = view.findViewById<EditText>(R.id.emailInput)
        val error = view.findViewById<TextView>(R.id.loginError)
        email.setText(viewModel.userEmail)
        view.findViewById<View>(R.id.usePhone).apply {
            visibility = if (viewModel.usesBothLoginModes()) View.VISIBLE else View.GONE
            setOnClickListener { activity.showPhone() }
        }
        viewModel.errorState.observe(viewLifecycleOwner, Observer {
            error.text = when (it) {
                ErrorType.INPUT -> getString(R.string.login_error_email)
                ErrorType.SERVER -> getString(R.string.server_error)
                null -> ""
            }
        })
        val button = view.findViewById<Button>(R.id.emailContinue)
        // Only a true loading value disables Continue; false or null keeps it enabled.
        viewModel.loading.observe(viewLifecycleOwner, Observer { button.isEnabled = it != true })
        button.setOnClickListener {
            val address = email.text.toString().trim()
            viewModel.setUserEmail(address)
            // Only a true result moves on; false or null leaves the page as it is.
            viewModel.requestInitialToken(address).observe(viewLifecycleOwner, Observer { sent ->
                if (sent == true) activity.showCode(AuthService.Method.EMAIL, address)
            })
        }
    }
}
