/*
 * Stores string and int settings in one private SharedPreferences file as Base64 text, each value
 * encrypted with its own random 12-byte IV placed before the ciphertext. initialize must run
 * first, because it opens the file and loads or makes the AES key that both lateinit fields need.
 * Ints are kept as their decimal text through the string methods.
 */
package com.pridalio.android.gamebase.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's preferences for the library. Values are stored AES-GCM encrypted with a key made on
 * first use.
 */
object PreferencesUtil {
    private const val PREFERENCES_NAME = "com.pridalio.android.gamebase.preferences"
    private const val KEY_NAME = "preferences_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12

    private lateinit var preferences: SharedPreferences
    private lateinit var secretKey: SecretKey

    fun initialize(applicationContext: Context) {
        preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The key is saved as Base64 in the same file; on first run a 256-bit key is generated and
        // saved.
        val storedKey = preferences.getString(KEY_NAME, null)
        secretKey = if (storedKey != null) {
            SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                preferences.edit().putString(KEY_NAME, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).apply()
            }
        }
    }

    fun putEncryptedString(key: String, value: String?) {
        // Writing null removes the key, so a later read returns null.
        if (value == null) {
            remove(key)
            return
        }
        // A new IV for each write, since GCM must not reuse an IV under the same key.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv)) }
        // Stored layout: the 12 IV bytes, then the ciphertext with its 16-byte tag appended by
        // GCM.
        val encrypted = iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        preferences.edit().putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
    }

    fun putEncryptedInt(key: String, value: Int) = putEncryptedString(key, value.toString())

    fun getEncryptedString(key: String): String? {
        // A missing key returns null; otherwise the first IV_LENGTH bytes are the IV and the rest
        // is ciphertext and tag, and a tag that fails to check makes doFinal throw
        // AEADBadTagException.
        val encrypted = Base64.decode(preferences.getString(key, null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, encrypted, 0, IV_LENGTH))
        }
        return String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.size - IV_LENGTH), Charsets.UTF_8)
    }

    /**
     * A missing key gives null; text that is not an int makes toInt throw NumberFormatException.
     */
    fun getEncryptedInt(key: String): Int? = getEncryptedString(key)?.toInt()

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
