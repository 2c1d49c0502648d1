/*
 * Keeps the migration tool's settings in a private SharedPreferences file and builds backup file
 * names from the current time. It stores a date pattern and two backup flags. getBackupFileName
 * formats the current time with the stored pattern. When the pattern is rejected, it logs the
 * error, shows a toast and falls back to the built-in pattern.
 */
package host.stjin.cometin.ui.migrationtool.prefs

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import host.stjin.cometin.R
import host.stjin.cometin.utils.log.Log
import java.text.SimpleDateFormat
import java.util.Date

class MigrationToolPrefs(private val context: Context) {
    private val migrationToolsPrefs: SharedPreferences = context.getSharedPreferences("host.stjin.cometin_migrationtool", Context.MODE_PRIVATE)

    //SharedPreferences properties
    fun setDateFormat(string: String) {
        migrationToolsPrefs.edit().putString("migration_tool_date_format", string).apply()
    }

    fun getDateFormat(): String? {
        // When no pattern has been saved, the built-in pattern gives names in
        // day-month-year_hour:minute form.
        return migrationToolsPrefs.getString("migration_tool_date_format", "dd-MM-yyyy_HH:mm")
    }

    var makeAutoBackups: Boolean
        get() = migrationToolsPrefs.getBoolean("auto_make_backups", false)
        set(value) = migrationToolsPrefs.edit().putBoolean("auto_make_backups", value).apply()

    var deleteAutoBackups: Boolean
        get() = migrationToolsPrefs.getBoolean("auto_delete_backups", false)
        set(value) = migrationToolsPrefs.edit().putBoolean("auto_delete_backups", value).apply()


    // Function to generate the backup file name
    fun getBackupFileName(): String {
        return try {
            // SimpleDateFormat throws on a malformed pattern, and a null pattern also throws, so
            // both cases land in the catch block.
            SimpleDateFormat(getDateFormat()).format(Date())
        } catch (e: Exception) {
            Log.out(context, "MigrationToolPrefs;getBackupFileName()", "host.stjin.cometin", "Invalid date format: $e", false)
            Toast.makeText(context, context.resources.getString(R.string.no_valid_date_format), Toast.LENGTH_LONG).show()

            // This is the same pattern as the getDateFormat default, so a bad saved value yields
            // the same name an unset one would.
            SimpleDateFormat("dd-MM-yyyy_HH:mm").format(Date())
        }
    }
}
