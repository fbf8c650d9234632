/*
 * A phone number field that formats digits for a country ISO code while typing and draws a dialing
 * prefix, prePrefix plus the country calling code, in front of the text. Changing iso, customHint
 * or postPrefixPadding calls refreshFormatting, which swaps in a formatter for that country,
 * reformats the current text, and starts background lookups that post the hint and prefix back on
 * the UI thread. onDraw paints the prefix at the left and sets the left padding to its measured
 * width, so the typed text sits after it. The background work expects the context to be a
 * ContextThemeWrapper around an Activity.
 */
package io.parking.core.ui.widgets

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables
import io.parking.core.analytics.FirebaseAnalyticsLogger
import java.util.Locale
import kotlin.concurrent.thread

class PhoneNumberEditText : AppCompatEditText {

    //MARK - Fields

    private var prefixText: String = ""

    /**
     * Extra space in pixels between the drawn prefix and the typed text.
     */
    private var postPrefixPadding = 0
        set(value) {
            field = value
            refreshFormatting()
        }

    var customHint: String? = null
        set(value) {
            field = value
            refreshFormatting()
        }

    var iso: String = ""
        set(value) {
            field = value
            refreshFormatting()
        }

    var prePrefix = ""

    private var prefixColor: Int = 0
    /**
     * Replaced in refreshFormatting for each new ISO; the old watcher is removed first so that two
     * watchers never both reformat an edit.
     */
    private var formattingWatcher: PhoneNumberFormattingTextWatcher

    //MARK - Init

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Filters
        inputType = InputType.TYPE_CLASS_PHONE
        // Drops every inserted character other than digits, parentheses, whitespace and hyphens,
        // so pasted letters or a plus sign never reach the text.
        filters = filters.plus(InputFilter { source, start, end, spanned, dstart, dend ->
            val regex = "[^0-9()\\s-]".toRegex()
            source.replace(regex, "")
        })

        if (Build.VERSION.SDK_INT >= 26){
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }

        // Configure
        prefixColor = textColors.defaultColor

        val country = Locale.getDefault().country
        // Assigned before the attributes are read because the postPrefixPadding setter below
        // already calls refreshFormatting, which removes this watcher.
        formattingWatcher = PhoneNumberFormattingTextWatcher(country)

        // Attrs
        context.theme.obtainStyledAttributes(attrs, Styleables.PhoneNumberEditText, 0, 0).apply {
            try {
                prePrefix = getString(1) ?: prePrefix
                // Going through the setter, this runs refreshFormatting once during construction,
                // while iso is still empty.
                postPrefixPadding = getDimensionPixelSize(0, 0)
                prefixColor = getColor(2, textColors.defaultColor)
            } finally {
                recycle()
            }
        }
    }

    //MARK - Layout

    private fun updatePrefixPadding() {
        // Sums the per-character widths of the prefix in the current paint; a prefix measuring 30
        // px with postPrefixPadding 8 gives a left padding of 38.
        val widthBuffer = FloatArray(prefixText.length)
        paint.getTextWidths(prefixText, widthBuffer)
        setPadding((widthBuffer.sum().toInt() + postPrefixPadding), paddingTop, paddingRight, paddingBottom)
    }

    fun refreshFormatting() {
        removeTextChangedListener(formattingWatcher)

        formattingWatcher = PhoneNumberFormattingTextWatcher(iso)

        text?.let {
            // Separators are stripped so the number is reformatted from bare digits; formatNumber
            // gives null when it cannot format them for this iso.
            val formattedNumber = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(it.toString()), iso)
            if (formattedNumber != null) {
                // The number and the caret are replaced only when formatNumber gives one, so
                // digits it cannot parse for this iso stay as typed.
                setText(formattedNumber)
                setSelection(formattedNumber.length)
            }
        }

        addTextChangedListener(formattingWatcher)

        // Hint and prefix arrive later from background threads, so until their callbacks run the
        // previous hint and prefix stay in place.
        updateHint(this.iso, customHint) { hint -> setHint(hint) }

        // A custom hint suppresses the drawn prefix, and a null prefix from an unknown region
        // becomes an empty one.
        fetchPrefixForIso(this.iso) { prefix ->
            prefixText = if (customHint != null) "" else (prefix ?: "")
        }

        // Redraws at once; a prefix that arrives afterwards appears only on a later draw.
        invalidate()
    }


    //MARK - Android Layout

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn after super.onDraw, at x -1 on the text baseline, in prefixColor.
        paint.color = prefixColor
        canvas.drawText(prefixText, -1f, baseline.toFloat(), paint)
        // Padding is recomputed on every draw from the current prefix width.
        updatePrefixPadding()
    }

    //MARK - Convenience

    fun fetchCountryCode(countryISO: String, onComplete: (Int) -> Unit) {
        thread {
            // The lookup runs off the UI thread and its result is posted back through the hosting
            // Activity; an unrecognised region gives 0.
            val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryISO)
            ((context as ContextThemeWrapper).baseContext as Activity).runOnUiThread {
                onComplete(code)
            }
        }
    }

    fun fetchPrefix(onComplete: (String?) -> Unit) {
        fetchCountryCode(this.iso) { code ->
            val prefix = code.toString() + PhoneNumberUtils.stripSeparators(text.toString())
            onComplete(prefix)
        }
    }

    fun setCaptionViews(captionOne: TextView?, captionTwo: TextView?, applicationContext: Context) {
        // Each focus change restyles both captions, which must then be non-null or the casts
        // throw.
        setOnFocusChangeListener { view, hasFocus ->
            val captionOneRef = captionOne as TextView
            val captionTwoRef = captionTwo as TextView
            val updatedAppearance: Int

            if (hasFocus) {
                // Below API 23 the overload taking a Context is used for the same styles.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    updatedAppearance = R.style.CustomSelectedCaptions
                    captionOneRef.setTextAppearance(applicationContext, updatedAppearance)
                    captionTwoRef.setTextAppearance(applicationContext, updatedAppearance)
                } else {
                    captionOneRef.setTextAppearance(R.style.CustomSelectedCaptions)
                    captionTwoRef.setTextAppearance(R.style.CustomSelectedCaptions)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    updatedAppearance = R.style.CustomDeselectedCaptions
                    captionOneRef.setTextAppearance(applicationContext, updatedAppearance)
                    captionTwoRef.setTextAppearance(applicationContext, updatedAppearance)
                } else {
                    captionOneRef.setTextAppearance(R.style.CustomDeselectedCaptions)
                    captionTwoRef.setTextAppearance(R.style.CustomDeselectedCaptions)
                }
            }
        }
    }

    fun getNumberText(onComplete: (String?) -> Unit) {
        // Hands back the displayed text at once, separators included and without the prefix.
        onComplete(text.toString())
    }

    fun fetchPrefixForIso(countryISO: String, onComplete: (String?) -> Unit) {
        fetchCountryCode(countryISO) { code ->
            val prefix = if (code != 0) "${prePrefix}${code}" else null
            onComplete(prefix)
        }
    }

    private fun updateHint(iso: String, customHint: String?, onSetHint: (String?) -> Unit) {
        thread {
            // Falls back to the US example when the resource locale yields no example number.
            val defaultExampleNumber = PhoneNumberUtil.getInstance().getExampleNumber(resources.getString(R.string.phone_default_locale)) ?: PhoneNumberUtil.getInstance().getExampleNumber("US")

            // An analytics event is logged each time a hint is computed.
            FirebaseAnalyticsLogger(context).logEvent("default_phone_number_hint",
                    bundleOf("userISO" to iso,
                            "phone_default_locale from resources" to resources.getString(R.string.phone_default_locale)))

            // A custom hint is formatted for the current iso; otherwise the national number of the
            // example for iso, or of the default example, is formatted.
            val formattedHint = when {
                customHint != null -> PhoneNumberUtils.formatNumber(customHint, this.iso)
                else -> PhoneNumberUtils.formatNumber((PhoneNumberUtil.getInstance()
                        .getExampleNumber(iso) ?: defaultExampleNumber)?.nationalNumber.toString(), this.iso)
            }

            ((context as ContextThemeWrapper).baseContext as Activity).runOnUiThread {
                onSetHint(formattedHint)
            }
        }

    }

}
