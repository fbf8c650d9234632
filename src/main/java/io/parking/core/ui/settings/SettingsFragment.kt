/*
 * Conductor controller for the settings screen that inflates view_settings. On bind it sets up the
 * toolbar, wires clicks and shows the chosen language. Dependencies are field-injected on first
 * view creation, and the language text reads the stored code through the view model.
 */
package io.parking.core.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.buffaloroam.R

import io.parking.core.ViewIds
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.getLocale
import io.parking.core.ui.navigation.AppNavigator

import java.util.Locale

import javax.inject.Inject

class SettingsFragment : BaseController() {

  override val screenName: String = "settings"

  @Inject
  lateinit var viewModel: SettingsViewModel

  @Inject
  lateinit var mainNavigationEventHandler: AppNavigator

  init {
    // RETAIN_DETACH keeps the view instead of destroying it when the controller is detached.
    retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
  }

  /**
   * Both the language row and the switch send clicks to openLanguagePicker, and views that are not
   * found are skipped by the null check.
   */
  private fun setupClickListeners() {
    listOf<View?>(
      view?.findViewById<LinearLayout>(R.id.langStringContainer),
      view?.findViewById<SwitchCompat>(R.id.notifySwitch)
    ).forEach { it?.setOnClickListener { clicked -> openLanguagePicker(clicked) } }
  }

  /**
   * A stored code such as fr gives Locale("fr"), displayed in its own language and capitalized as
   * Français. When no code is stored, the activity's locale is used.
   */
  private fun showSelectedLanguage(view: View) {
    var locale = Locale(viewModel.getSelectedLanguage())
    if (viewModel.getSelectedLanguage() == "") {
      activity?.let {
        locale = getLocale(it)
      }
    }

    view.findViewById<TextView>(ViewIds.langSelected).text =
      locale.getDisplayLanguage(locale).capitalize()
  }

  private fun openLanguagePicker(view: View) {
    // Only the language row's id is handled, and any other id falls through with no effect.
    when (view.id) {
      R.id.langStringContainer -> {
        analytics.logEvent("select_language", null)
        mainNavigationEventHandler.openHelpScreen(router)
        return
      }
    }
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.view_settings, container, false)
  }

  override fun onViewBound(view: View) {
    super.onViewBound(view)
    view.findViewById<Toolbar>(ViewIds.toolbar).setupToolbar()
    setupClickListeners()
    showSelectedLanguage(view)
  }

  override fun onFirstViewCreated() {
    super.onFirstViewCreated()
    // viewModel and mainNavigationEventHandler are lateinit and set only here, so reading them
    // before this throws.
    ConductorInjection.inject(this)
  }
}
