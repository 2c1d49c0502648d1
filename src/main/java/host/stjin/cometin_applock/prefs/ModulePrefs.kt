/*
 * Stores app-lock settings in two SharedPreferences files. A plain file holds the locked-app
 * string set and the immediate-lock flag. An encrypted file holds the password, its type, the
 * setup flag and biometric enrollment. The encrypted file uses an AES256-GCM master key from the
 * Android keystore, encrypting keys with AES256-SIV and values with AES256-GCM. Every setter
 * writes with apply, so reads see changes at once while disk writes happen asynchronously.
 */
package host.stjin.cometin_applock.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.util.HashSet

class ModulePrefs(context: Context) {

    private val ApplockPref: SharedPreferences = context.getSharedPreferences("cometin_applock", Context.MODE_PRIVATE)
    private var passwordPref: SharedPreferences = getPrefs(context)

    /**
     * Called during construction, so every ModulePrefs instance gets or creates the master key and
     * opens the encrypted file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            "_KEY_cometin_applock",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Replaces the whole stored set. An empty set is stored as empty rather than removed.
     */
    fun setLockedApps(locked_apps: MutableSet<String>) {
        ApplockPref.edit().remove("locked_apps").apply()
        ApplockPref.edit().putStringSet("locked_apps", locked_apps).apply()
    }

    /**
     * Returns an empty HashSet when nothing was saved. A set returned by SharedPreferences must
     * not be changed in place, so callers should copy it before editing.
     */
    fun getLockedApps(): MutableSet<String>? {
        return ApplockPref.getStringSet("locked_apps", HashSet())
    }

    fun setPassword(enteredPassword: String) {
        passwordPref.edit().putString("password", enteredPassword).apply()
    }

    /**
     * Returns an empty string when no password has been stored.
     */
    fun getPassword(): String? {
        return passwordPref.getString("password", "")
    }

    fun setPasswordType(passwordType: Int) {
        passwordPref.edit().putInt("passwordType", passwordType).apply()
    }

    fun getPasswordType(): Int {
        return passwordPref.getInt("passwordType", 0)
    }

    fun setIsSetup(isSetup: Boolean) {
        passwordPref.edit().putBoolean("passwordSetup", isSetup).apply()
    }

    /**
     * False until setup is recorded; Services reads this before starting AppCheckServices.
     */
    fun getIsSetup(): Boolean {
        return passwordPref.getBoolean("passwordSetup", false)
    }

    fun setIsBiometricsEnrolled(biometricsEnrolled: Boolean) {
        passwordPref.edit().putBoolean("biometrics_enrolled", biometricsEnrolled).apply()
    }

    fun getIsBiometricsEnrolled(): Boolean {
        return passwordPref.getBoolean("biometrics_enrolled", false)
    }

    fun setImmediateLock(immediateLock: Boolean) {
        ApplockPref.edit().putBoolean("immediate_lock", immediateLock).apply()
    }

    fun getImmediateLock(): Boolean {
        return ApplockPref.getBoolean("immediate_lock", false)
    }

}
