/*
 * Shows the phone sign-in page. It fills the number field and its country from the activity-scoped
 * view model and shows that model's error and loading state. On Continue it stores the digits,
 * gets the number with its country prefix from the field and requests a code. Only a reported
 * success opens the code page, with the number written after a "+".
 */
package io.parking.core.ui.auth.login.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.login.email.PhoneLoginViewModel
import io.parking.core.ui.widgets.PhoneNumberEditText

/** Sign-in by phone: the country prefix and number, then the code page. */
class PhoneLoginFragment : BaseFragment() {

    override val screenName = "login_phone"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_phone_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity as OnBoardingActivity
        val viewModel = ViewModelProviders.of(activity, activity.viewModelFactory).get(PhoneLoginViewModel::class.java)
        val phone = view.findViewById<PhoneNumberEditText>(R.id.phoneInput)
        val error = view.findViewById<TextView>(R.id.loginError)
        // An empty stored country falls back to the default set in resources.
        phone.iso = viewModel.userIso.ifEmpty { getString(R.string.phone_default_locale) }
        phone.setText(viewModel.phoneNumber)
        view.findViewById<View>(R.id.useEmail).apply {
            // The email link shows only when isBothOperatorType is true.
            visibility = if (viewModel.isBothOperatorType) View.VISIBLE else View.GONE
            setOnClickListener { activity.showEmail() }
        }
        viewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            error.text = when (it) {
                PhoneLoginViewModel.ErrorType.INPUT -> getString(R.string.login_error_phone)
                PhoneLoginViewModel.ErrorType.SERVER -> getString(R.string.server_error)
                null -> ""
            }
        })
        val button = view.findViewById<Button>(R.id.phoneContinue)
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer { button.isEnabled = it != true })
        button.setOnClickListener {
            // Only digits are stored, so "12-34 56" becomes "123456".
            viewModel.setUserPhone(phone.text.toString().filter { it.isDigit() })
            // The number goes out with its country code, which the field shows as its prefix.
            phone.fetchPrefix { number ->
                if (number == null) return@fetchPrefix
                // A null number ends the click with no request and no message. Otherwise a
                // reported success passes the number on with a plus, so 44123 becomes "+44123".
                viewModel.requestPhoneLogin(number).observe(viewLifecycleOwner, Observer { sent ->
                    if (sent == true) activity.showCode(AuthService.Method.PHONE, "+$number")
                })
            }
        }
    }
}
