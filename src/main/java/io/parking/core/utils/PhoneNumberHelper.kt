/*
 * Wraps the libphonenumber singleton and Android's PhoneNumberUtils to parse numbers, format them
 * as E.164 or locally, and map calling codes to regions.
 */
package io.parking.core.utils

import android.telephony.PhoneNumberUtils
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

class PhoneNumberHelper {
    private val phoneNumberUtil = PhoneNumberUtil.getInstance()

    fun parseNumber(numberToParse: CharSequence, defaultRegion: String): Phonenumber.PhoneNumber {
        // Throws NumberParseException when the input cannot be parsed for the region.
        return phoneNumberUtil.parse(numberToParse, defaultRegion)
    }

    fun formatE164(phoneNumber: Phonenumber.PhoneNumber): String {
        return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
    }

    fun formatLocal(phoneNumber: Phonenumber.PhoneNumber, countryIso: String): String {
        // Only the national number is passed, so the country code is dropped and formatting
        // follows countryIso.
        return PhoneNumberUtils.formatNumber(phoneNumber.nationalNumber.toString(), countryIso)
    }

    fun regionCodeForCallingCode(callingCode: Int): String {
        // Unknown calling codes return "ZZ".
        return phoneNumberUtil.getRegionCodeForCountryCode(callingCode)
    }
}
