/*
 * Stores string entries in a private SharedPreferences file, with each value AES-CBC encrypted and
 * Base64 encoded, and each entry name optionally encrypted with AES-ECB. The constructor derives a
 * SHA-256 key from the passphrase and sets up three ciphers that every later read and write
 * shares. putValue and getValue pass names through prefKey and values through encrypt or decrypt.
 * getLoginState reads four credential entries, then blanks them, and reports them as a Credentials
 * LiveData. Crypto and encoding failures surface as an unchecked CryptoException.
 */
package io.parking.core.secure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the key and values.  This uses simple AES encryption provided by the Java security
 * libraries.
 */

public class EncryptedPrefs {

    /**
     * Unchecked wrapper, so checked JCA and encoding exceptions can leave the constructor and
     * helpers without throws clauses.
     */
    private static class CryptoException extends RuntimeException {
        CryptoException(Throwable parent) {
            super(parent);
        }
    }

    private final SharedPreferences prefs;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * Used only for entry names: ECB takes no IV, so a given name always encrypts to the same
     * stored key, which lookups depend on.
     */
    private final Cipher ecbCipher;
    private final boolean encryptKeys;

    @SuppressLint("GetInstance")
    public EncryptedPrefs(Context context, String prefsFilename, String cryptoKey, boolean encryptKeys) {

        try {
            // The ciphers must exist before initCiphers runs, because createIv reads the block
            // size from encryptCipher.
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers(cryptoKey);

            prefs = context.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
            this.encryptKeys = encryptKeys;
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * doFinal resets the cipher to its initialised state, so the shared instances can be reused on
     * the next call. Any failure, such as bad padding from a wrong key, becomes a CryptoException.
     */
    private static byte[] runCipher(Cipher cipher, byte[] bytes) {

        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    private byte[] hashKey(String cryptoKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();

        // SHA-256 gives 32 bytes whatever the passphrase length, so the key is always AES-256.
        return md.digest(cryptoKey.getBytes("UTF-8"));
    }

    private String decrypt(String data) {

        // Reverses encrypt, going from Base64 text to ciphertext to a UTF-8 string. Malformed
        // Base64 throws from Base64.decode before the cipher runs.
        byte[] base64Bytes = Base64.decode(data, Base64.NO_WRAP);
        byte[] decryptedBytes = runCipher(decryptCipher, base64Bytes);

        try {
            return new String(decryptedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    private String encrypt(String data, Cipher cipher) {

        byte[] encryptedBytes;

        try {
            encryptedBytes = runCipher(cipher, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }

        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    private boolean hasAnyValue(String facebookId, String facebookName) {
        return !facebookId.equals("") || !facebookName.equals("");
    }

    /**
     * The initialisation vector for the cipher, there's no security value in having this
     * specifically secret.  It's the key that counts.
     *
     * @return a usable IV parameter specification
     */
    private IvParameterSpec createIv() {
        // The IV is one block long, 16 bytes for AES, and is filled from the start of a fixed
        // literal. Every value shares it, so changing the literal leaves stored values unreadable.
        byte[] ivBytes = new byte[encryptCipher.getBlockSize()];

        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, ivBytes, 0,
                encryptCipher.getBlockSize());

        return new IvParameterSpec(ivBytes);
    }

    private SecretKeySpec createKey(String cryptoKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytes = hashKey(cryptoKey);

        return new SecretKeySpec(bytes, "AES/CBC/PKCS5Padding");
    }

    private void initCiphers(String cryptoKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        IvParameterSpec ivParameterSpec = createIv();
        SecretKeySpec secretKeySpec = createKey(cryptoKey);

        // Both CBC ciphers get the same key and IV, so decryptCipher exactly undoes encryptCipher.
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        ecbCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    private void putEncrypted(String prefKey, String data) {
        String encryptedBase64Value = encrypt(data, encryptCipher);

        // commit writes synchronously, so the value is stored before this method returns.
        prefs.edit()
                .putString(prefKey, encryptedBase64Value)
                .commit();
    }

    private String prefKey(String key) {
        // With encryptKeys false the name is stored as given. The flag must stay the same between
        // runs, or existing entries will not be found.
        return encryptKeys ? encrypt(key, ecbCipher) : key;
    }

    public LiveData<Credentials> getLoginState() {

        // All four entries are read before any is blanked, and a missing entry defaults to empty.
        String facebookId = getValue("FACEBOOK_ID", "");
        String facebookName = getValue("FACEBOOK_NAME", "");
        // Blanking stores an encrypted empty string instead of removing the entry. A second call
        // therefore reads empty values, hasAnyValue is false, and it returns verification
        // Credentials with an empty pin and key.
        putValue("FACEBOOK_ID", "");
        putValue("FACEBOOK_NAME", "");
        String pin = getValue("PIN", "");
        String verificationKey = getValue("VERIFICATION_KEY", "");
        putValue("PIN", "");
        putValue("VERIFICATION_KEY", "");

        Credentials verificationCredentials = new Credentials(pin, verificationKey, false);

        // setValue delivers synchronously and must be called on the main thread.
        MutableLiveData<Credentials> liveData = new MutableLiveData<>();

        // Any non-empty FACEBOOK_ID or FACEBOOK_NAME wins: the result has an empty pin and key
        // with facebookLinked true, and the pin read above is dropped.
        if (hasAnyValue(facebookId, facebookName)) {
            liveData.setValue(new Credentials("", "", true));
        } else {
            liveData.setValue(verificationCredentials);
        }

        return liveData;
    }

    public String getString(String key, String defaultVal) {
        return getValue(key, defaultVal);
    }

    public String getValue(String key, String defaultVal) {

        // prefKey is computed twice but gives the same name both times, since name encryption is
        // deterministic. The contains check returns defaultVal for a missing entry instead of
        // decrypting an empty string.
        if (prefs.contains(prefKey(key))) {
            return decrypt(prefs.getString(prefKey(key), ""));
        }

        return defaultVal;
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void putValue(String key, String value) {
        // A null value deletes the entry, so a later getValue returns the caller's default.
        if (value == null) {
            prefs.edit().remove(prefKey(key)).commit();
        } else {
            putEncrypted(prefKey(key), value);
        }
    }

    /**
     * Inner class, so each instance holds a reference to its EncryptedPrefs.
     */
    public class Credentials {

        public String pin;
        public String verificationKey;
        public Boolean facebookLinked;

        public boolean isFacebook() {
            // Unboxes facebookLinked; every instance built in this class passes a non-null true or
            // false.
            return facebookLinked;
        }

        public String getTemporaryPassword() {
            return verificationKey;
        }

        Credentials(String pin, String verificationKey, Boolean facebookLinked){
            this.pin = pin;
            this.verificationKey = verificationKey;
            this.facebookLinked = facebookLinked;
        }
    }
}
