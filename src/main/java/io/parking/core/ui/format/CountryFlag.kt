/*
 * Reads the current locale from a context's configuration and finds a country's flag drawable by
 * its resource name, with a fallback image.
 */
package io.parking.core.ui.format

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import com.passportparking.mobile.buffaloroam.R
import java.util.Locale

/**
 * The country or language is an empty string when the locale sets none.
 */
fun getCountry(context: Context) = currentLocale(context).country

fun getLanguage(context: Context) = currentLocale(context).language

/**
 * From API 24 the configuration holds a list of locales, and the first, the most preferred, is
 * used; older versions have a single locale field.
 */
fun currentLocale(context: Context): Locale {
    val configuration = context.resources.configuration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return configuration.locales[0]
    } else {
        @Suppress("DEPRECATION")
        return configuration.locale
    }
}

/**
 * Looks up flag_<country in lowercase>, so "US" gives flag_us. A null country searches for
 * flag_null, and any name with no match falls back to flag_unknown.
 */
fun getFlagDrawable(context: Context, country: String?): Drawable? {
    // flag_unknown must exist among the drawables, because every name without a match falls back
    // to it.
    val unknown = R.drawable.flag_unknown
    // Locale.ROOT keeps the lowercasing the same on every device language, for example Turkish
    // dotted and dotless i.
    @SuppressLint("DiscouragedApi")
    val flag = context.resources.getIdentifier(
        "flag_${country?.toLowerCase(Locale.ROOT)}",
        "drawable",
        context.packageName
    )

    // getIdentifier returns 0 when no drawable has that name.
    @Suppress("deprecation")
    val drawable =
        if (flag == 0) ContextCompat.getDrawable(context, unknown)
        else ContextCompat.getDrawable(context, flag)

    return drawable
}
