/*
 * Reads and changes the locale in the context's resource configuration, using the locale list on
 * API 24 and later and the single locale field on older versions. currentLanguageTag instead
 * formats the JVM default locale with underscores, so en-US becomes en_US.
 */
package io.parking.core.ui.format

import android.content.Context
import android.os.Build
import java.util.Locale

/** @return language_COUNTRY */
val currentLanguageTag: String
    get() = Locale.getDefault().toLanguageTag().replace("-", "_")

fun getLocale(context: Context): Locale {
    val configuration = context.resources.configuration
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        configuration.locales[0]
    } else {
        configuration.locale
    }
}

fun setLocale(locale: Locale, context: Context) {
    val configuration = context.resources.configuration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        configuration.setLocale(locale)
    } else {
        configuration.locale = locale
    }
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
}
