/*
 * Shows an edit screen for the linked PayPal account, whose only action is deleting it.
 * onFirstViewCreated injects the view model. onViewBound sets the title and toolbar and wires the
 * delete button. A click logs an analytics event and observes the delete result from
 * EditPayPalViewModel, which drives the button's loading state and closes the screen on success.
 */
package io.parking.core.ui.account.paypal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.utils.keyboard.KeyboardUtils
import javax.inject.Inject

class EditPayPalFragment : BaseController {

    override val screenName = "account_edit_paypal"
    @Inject
    lateinit var viewModel: EditPayPalViewModel

    constructor()

    constructor(args: Bundle) : super(args)

    companion object {
        // Builds the screen with an empty argument bundle; no PayPal id is passed, since the
        // delete call takes none.
        fun create(): EditPayPalFragment {
            val args = Bundle()
            return EditPayPalFragment(args)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_edit_paypal, container, false)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)

        view.findViewById<TextView>(ViewIds.title).text = activity?.getString(R.string.edit_paypal)

        view.findViewById<Toolbar>(ViewIds.toolbar).let {
            setupToolbar(it)
        }
        bindDeleteButton(view)
    }

    private fun bindDeleteButton(view: View) {
        view.findViewById<LoadingButton>(ViewIds.deleteButton).button?.setOnClickListener {
            onDeleteClicked()
        }
    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()

        // Injection fills the lateinit viewModel, so it has to run before any delete click reads
        // it. ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        ConductorInjection.inject(this)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Each click reads deletePayPalResult again, which calls the repository anew, and observes
     * that result for as long as this controller's lifecycle allows.
     */
    fun onDeleteClicked() {
        analytics.logEvent("account_edit_paypal_delete")
        viewModel.deletePayPalResult.observe(this, Observer {
            when (it?.status) {
                Status.ERROR -> {
                    // On failure the spinner stops so the button can be pressed again, then a
                    // server error is shown.
                    view?.findViewById<LoadingButton>(ViewIds.deleteButton)?.loading = false
                    showServerError()
                }
                Status.LOADING -> {
                    view?.findViewById<LoadingButton>(ViewIds.deleteButton)?.loading = true
                    // While the request runs, the button spins and the keyboard tied to the
                    // nickname field is hidden.
                    activity?.let { KeyboardUtils.hideKeyboard(it, view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)) }
                }
                Status.SUCCESS -> {
                    removeFromRouter()
                }
                null -> Unit
            }
        })
    }
}
