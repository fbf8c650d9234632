/*
 * Stores user settings in SharedPreferences and implements UserSettingsProvider through the same
 * keys as the named helpers. Getters return a default when a key is missing. Setters write through
 * apply(), which updates memory at once and saves to disk in the background. Per-user flags embed
 * the user id in the key.
 */
package io.parking.core.utils

import android.content.SharedPreferences
import io.parking.core.data.usersettings.UserSettingsProvider

class AppPreferences(
    private val preferences: SharedPreferences
) : UserSettingsProvider {
    override fun getLastUsedCard(): Long? {
        // -1 is the "no card" sentinel. A missing key, a stored -1 or setLastUsedCard(null) all
        // read back as null.
        return preferences.getLong("lastUsedCard", -1).takeUnless { it == -1L }
    }

    fun hasPermissions(): Boolean = preferences.getBoolean("permissions", false)

    fun isRatePickerShown(userId: Long): Boolean {
        // The key text, for example "ratePickerShownForUser: 42", must match markRatePickerShown
        // exactly, including the colon and space.
        return preferences.getBoolean("ratePickerShownForUser: $userId", false)
    }

    override fun getSelectedLanguage(): String = preferences.getString("selectedLanguage", null) ?: ""
    /**
     * Defaults to true when nothing is stored. The setter takes a String id, so
     * setTermsUpdated("42", …) matches isTermsUpdated(42L) only when the decimal forms agree, as
     * in "updatedTerms42".
     */
    fun isTermsUpdated(userId: Long): Boolean = preferences.getBoolean("updatedTerms$userId", true)
    fun getEmail(): String = preferences.getString("email", null) ?: ""
    fun getCountryIso(): String = preferences.getString("iso", null) ?: ""
    fun getPhone(): String = preferences.getString("phone", null) ?: ""

    override fun setLastUsedCard(value: Long?) = preferences.edit()
        .putLong("lastUsedCard", value ?: -1)
        .apply()

    fun setPermissions(value: Boolean) = preferences.edit()
        .putBoolean("permissions", value)
        .apply()

    fun setSelectedLanguage(value: String) = preferences.edit()
        .putString("selectedLanguage", value)
        .apply()

    fun setTermsUpdated(userId: String, value: Boolean) = preferences.edit()
        .putBoolean("updatedTerms$userId", value)
        .apply()

    fun setEmail(value: String) = preferences.edit()
        .putString("email", value)
        .apply()

    fun markRatePickerShown(userId: Long) = preferences.edit()
        .putBoolean("ratePickerShownForUser: $userId", true)
        .apply()

    fun setCountryIso(value: String) = preferences.edit()
        .putString("iso", value)
        .apply()

    fun setPhone(value: String) = preferences.edit()
        .putString("phone", value)
        .apply()

    override fun getUserIso(): String = getCountryIso()

    override fun setUserIso(iso: String) = setCountryIso(iso)

    override fun getUserPhone(): String = getPhone()

    override fun setUserPhone(phone: String) = setPhone(phone)

    override fun getUserEmail(): String = getEmail()

    override fun setUserEmail(email: String) = setEmail(email)

    override fun getRatePickerHintShown(userId: Long): Boolean = isRatePickerShown(userId)

    override fun setRatePickerHintShown(userId: Long) = markRatePickerShown(userId)
}
