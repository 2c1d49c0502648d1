/*
 * Keeps the cloud link state (UUID, host name, encryption key and link time) in an encrypted
 * preferences file, "_cometin_cloud", and tears it down on unlink. Construction has a side effect:
 * if BillingHelper reports no cloud access, the device is unlinked and cloud-capable modules are
 * switched off before any getter runs. Cloud-capable modules are found by pairing two resource
 * arrays by index, where modules_cloud_support holds a flag (1 means supported) and modules_id
 * holds the matching ID.
 */
package host.stjin.cometin.cometin_cloud

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.store.BillingHelper

import java.text.SimpleDateFormat
import java.util.Locale

class CometinCloudPreferenceHelper(private val context: Context) {
    private val prefs: SharedPreferences

    init {
        // prefs must be assigned before the access check, because unlinkDevice writes to it.
        prefs = getPrefs(context)

        // Without access to Cometin Cloud, make sure the device is unlinked
        if (!BillingHelper(context).hasAccessToCometinCloud()) {
            unlinkDevice()
            disableAllCometinCloudModules()
        }
    }

    fun disableAllCometinCloudModules() {
        val cloudModuleIds = context.resources.getIntArray(R.array.modules_cloud_support)
        val moduleIDs = context.resources.getStringArray(R.array.modules_id)
        // modules_id must have at least as many entries as modules_cloud_support, in the same
        // order. For example, a flag of 1 at index 2 disables the ID at index 2.
        for (i in cloudModuleIds.indices) {
            if (cloudModuleIds[i] == 1) {
                ModuleManager.setModuleStatus(context, moduleIDs[i], false)
            }
        }
    }

    fun getUUID(): String? {
        // A missing UUID comes back as "", not null, so callers have to check for both.
        return prefs.getString("uuid", "")
    }

    fun setUUID(string: String) {
        prefs.edit().putString("uuid", string).apply()
    }


    /**
     * This clears the link keys, resets the cloud error counter and deletes stored settings for
     * each cloud-capable module. It does not switch those modules off;
     * disableAllCometinCloudModules does that.
     */
    fun unlinkDevice() {
        prefs.edit().remove("enc_key").apply()
        prefs.edit().remove("host_name").apply()
        prefs.edit().remove("link_datetime").apply()
        prefs.edit().remove("uuid").apply()
        CacheManager(context).clearCometinCloudCache()


        val moduleCloudSupport = context.resources.getIntArray(R.array.modules_cloud_support)
        val moduleManager = ModuleManager(context)
        for (i in moduleCloudSupport.indices) {
            if (moduleCloudSupport[i] == 1) {
                // The ID array is read again for each matching flag, and its index must line up
                // with moduleCloudSupport.
                val moduleID = context.resources.getStringArray(R.array.modules_id)[i]
                moduleManager.removePrefsForModule(moduleID)
            }
        }
    }


    fun setHostName(hostName: String) {
        prefs.edit().putString("host_name", hostName).apply()
    }

    fun getHostName(): String? {
        return prefs.getString("host_name", "")
    }

    /**
     * If no link time is stored, epoch 0 is formatted in the device's time zone, for example
     * "01-01-1970 01:00" at UTC+1.
     */
    fun getLinkDateTime(): String {
        return SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(
            prefs.getLong("link_datetime", 0)
        )
    }

    /**
     * Takes epoch milliseconds and defaults to the current time.
     */
    fun setLinkDateTime(link_datetime: Long = System.currentTimeMillis()) {
        prefs.edit().putLong("link_datetime", link_datetime).apply()
    }

    fun getEncKey(): String? {
        return prefs.getString("enc_key", "")
    }

    fun setEncKey(string: String) {
        prefs.edit().putString("enc_key", string).apply()
    }

    companion object {
        fun getPrefs(context: Context): SharedPreferences {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            return EncryptedSharedPreferences.create(
                "_cometin_cloud",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

        }
    }
}
