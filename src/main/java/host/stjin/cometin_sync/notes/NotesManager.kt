/*
 * Stores all notes as one JSON string in encrypted shared preferences. On construction it also
 * clears the local Cometin Cloud link and disables the cloud modules when billing reports no
 * access to Cometin Cloud. Reads and writes use the preferences file opened in init.
 */
package host.stjin.cometin_sync.notes

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.store.BillingHelper

class NotesManager(context: Context) {
    private val basePreferenceHelper: CometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)

    private var prefs: SharedPreferences

    init {
        prefs = getPrefs(context)
        val billingHelper = BillingHelper(context)
        if (!billingHelper.hasAccessToCometinCloud()) {
            // User no longer has access to Cometin Cloud. Lets disable it locally
            basePreferenceHelper.unlinkDevice()
            basePreferenceHelper.disableAllCometinCloudModules()
        }
    }

    private fun getPrefs(context: Context) : SharedPreferences{
        // Gets the AES-256-GCM master key from the Android Keystore, or creates it if it does not
        // exist yet.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        return EncryptedSharedPreferences.create(
            "_NOTES_cometin_sync",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getNotes() : String? {
        // Returns an empty string rather than null when no notes have been saved yet.
        return prefs.getString("notes_json", "")
    }

    fun setNotes(string : String){
        // apply() writes in the background: this prefs object sees the new value at once, but it
        // may not be on disk yet.
        prefs.edit().putString("notes_json", string).apply()
    }
}
