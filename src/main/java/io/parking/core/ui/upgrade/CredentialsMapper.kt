/*
 * Maps a token to the stored legacy credentials, for use as a LiveData transformation.
 */
package io.parking.core.ui.upgrade

import androidx.arch.core.util.Function
import io.parking.core.secure.EncryptedPrefs

/**
 * Turns the stored token into the legacy credentials to sign in with: the PIN and verification key
 * (or the Facebook link) an earlier version of the app kept in the encrypted preferences. Reading
 * them clears them, so the migration runs once. Runs on the main thread, as Transformations.map does.
 */
class CredentialsMapper(private val securePreferences: EncryptedPrefs) : Function<String, EncryptedPrefs.Credentials> {
    /**
     * The token is never read; the result is whatever loginState holds now, and a null value there
     * throws a NullPointerException.
     */
    override fun apply(token: String): EncryptedPrefs.Credentials = securePreferences.loginState.value!!
}
