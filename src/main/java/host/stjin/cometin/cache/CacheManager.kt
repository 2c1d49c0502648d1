/*
 * Wraps an encrypted SharedPreferences file named "_cache" with typed get and put helpers for
 * strings, ints and booleans. Each instance opens the file once, at construction. Writes use
 * apply, so they reach disk asynchronously but later reads in the same process see them right
 * away.
 */
package host.stjin.cometin.cache

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class CacheManager(context: Context) {
    private var prefs: SharedPreferences = getPrefs(context)

    fun putCache(key: String, content: String) {
        prefs.edit().putString(key, content).apply()
    }

    fun getCache(key: String): String? {
        return prefs.getString(key, null)
    }

    fun putCacheInt(key: String, content: Int) {
        prefs.edit().putInt(key, content).apply()
    }

    /**
     * A missing key reads as 0, so counters such as the cloud error count start from zero.
     */
    fun getCacheInt(key: String): Int {
        return prefs.getInt(key, 0)
    }

    /**
     * Resets only the cloud error counter and leaves all other cached keys in place.
     */
    fun clearCometinCloudCache() {
        putCacheInt("cometin_cloud_error_count", 0)
    }

    fun clearCache() {
        prefs.edit().clear().apply()
    }


    fun putCacheBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key reads as false.
     */
    fun getCacheBool(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    companion object {
        fun getPrefs(context: Context): SharedPreferences {
            // The keystore master key is created on first use and reused afterwards. Key names are
            // encrypted deterministically with AES256_SIV, so lookup by name still works, and
            // values use AES256_GCM.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            return EncryptedSharedPreferences.create(
                "_cache",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

        }
    }
}
