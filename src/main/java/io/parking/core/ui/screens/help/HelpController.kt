/*
 * Forces a fresh settings load and turns each non-blank enabled locale code into a row. Each row
 * is labelled with the language's name in that language and has a check mark if it is the stored
 * choice. A tap stores the code, closes the picker and recreates the activity. The row value is
 * the bare code string, which onRowClick casts back.
 */
package io.parking.core.ui.screens.help

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Status
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import io.parking.core.utils.AppPreferences
import java.util.Locale
import javax.inject.Inject

/**
 * The language picker (from settings): the app's enabled languages, each named in itself. The one
 * tapped is stored, and the activity is created again so that BaseActivity applies it.
 */
class HelpController : ListController() {

    override val screenName = "settings_language"
    override val title = R.string.language

    @Inject
    lateinit var settingsRepository: AppSettingsRepository

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    /**
     * A new AppPreferences wraps the injected SharedPreferences on every access.
     */
    private val preferences get() = AppPreferences(sharedPreferences)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        settingsRepository.loadSettings(true).observe(this, Observer { resource ->
            if (resource.status == Status.SUCCESS) {
                showRows(resource.data?.getEnabledLocales().orEmpty().filter { it.isNotBlank() }.map { code ->
                    val locale = Locale(code)
                    // For example, code "fr" gives Locale("fr"), whose French display name
                    // "français" is capitalized with French rules to "Français".
                    Row(locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) },
                        if (code == preferences.selectedLanguage) "✓" else null, code)
                })
            }
        })
    }

    override fun onRowClick(row: Row) {
        // The event name carries the code, e.g. select_language_fr.
        analytics.logEvent("select_language_${row.value}")
        preferences.setSelectedLanguage(row.value as String)
        removeFromRouter()
        // Recreation comes after the code is stored, so the new activity reads the new language.
        activity?.recreate()
    }
}
