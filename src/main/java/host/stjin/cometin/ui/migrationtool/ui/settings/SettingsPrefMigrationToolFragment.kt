/*
 * Shows the migration tool's settings screen, stored in its own named shared-preferences file, and
 * removes the reserved icon space from every preference on it. onCreatePreferences builds the
 * screen, creates the MigrationToolPrefs helper, fills the date-format summary and then wires the
 * listeners, in that order. Icon space is stripped when the screen is set and again whenever the
 * adapter reports a hierarchy change. Tapping the date-format entry opens a text dialog, and its
 * input is saved only if a SimpleDateFormat can be built from it. Switching automatic backups on
 * schedules a backup through MigrationToolManager.
 */
package host.stjin.cometin.ui.migrationtool.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolManager
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.utils.log.Log
import java.text.SimpleDateFormat
import java.util.Date

class SettingsPrefMigrationToolFragment : PreferenceFragmentCompat() {

    private lateinit var migrationToolPrefs: MigrationToolPrefs

    // This will ensure all the preferences do not have the extra space for the icon
    private fun setAllPreferencesToAvoidHavingExtraSpace(preference: Preference) {
        preference.isIconSpaceReserved = false
        // Groups are walked recursively, so preferences nested at any depth inside categories or
        // sub-screens are also changed.
        if (preference is PreferenceGroup) {
            val preferenceGroup = preference as PreferenceGroup
            for (i in 0 until preferenceGroup.preferenceCount) {
                setAllPreferencesToAvoidHavingExtraSpace(preferenceGroup.getPreference(i))
            }
        }
    }

    /**
     * Strips icon space before super attaches the screen, so the first layout already has no gap;
     * a null screen is passed through unchanged.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            setAllPreferencesToAvoidHavingExtraSpace(preferenceScreen)
        }
        super.setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        // Preferences added or shown after the screen is attached arrive through hierarchy
        // changes, so this adapter strips their icon space too.
        return object : PreferenceGroupAdapter(preferenceScreen) {
            override fun onPreferenceHierarchyChange(preference: Preference?) {
                if (preference != null) {
                    setAllPreferencesToAvoidHavingExtraSpace(preference)
                }
                super.onPreferenceHierarchyChange(preference)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disable the over-scroll effect of the list
        listView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the XML is inflated, so the preferences read and write their values in this
        // named file and not in the default one.
        preferenceManager.sharedPreferencesName = "host.stjin.cometin_migrationtool"
        addPreferencesFromResource(R.xml.app_preferences_migration_tool)

        // Must be assigned before loadPrefs and setListeners, because both read this lateinit
        // field and would throw if it were unset.
        migrationToolPrefs = MigrationToolPrefs(requireContext())

        loadPrefs()
        setListeners()

    }

    private fun setListeners() {
        // Set the clicker for the Date Format Pref
        findPreference<Preference>("date_format")!!.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    setDateFormat()
                    return true
                }
            }

        val autoMakeBackups = findPreference<SwitchPreference>("auto_make_backups")!!
        autoMakeBackups.onPreferenceChangeListener =
            object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
                    // The listener runs before the new value is stored, so isChecked still holds the old state
                    if (!autoMakeBackups.isChecked) {
                        migrationToolPrefs.makeAutoBackups = true
                        MigrationToolManager(requireContext()).scheduleBackup()
                    }
                    // Returning true lets the preference store the new checked state.
                    return true
                }

            }
    }

    private fun setDateFormat() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val customLayout: View = layoutInflater.inflate(R.layout.inputfield_text_dialog, null)

        val til: TextInputLayout = customLayout.findViewById(R.id.inputfield_text_dialog_TIL)
        val tiet: TextInputEditText = customLayout.findViewById(R.id.inputfield_text_dialog_TIET)

        til.hint = requireContext().resources.getString(R.string.custom_formatted_string)

        builder.setView(customLayout)
        builder.setPositiveButton(
            requireContext().resources.getString(R.string.confirm)
        ) { _, _ ->
            if (checkDateFormat(tiet.text.toString())) {
                migrationToolPrefs.setDateFormat(tiet.text.toString())
            } else {
                Toast.makeText(
                    requireContext(),
                    requireContext().resources.getString(R.string.no_valid_date_format),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Runs on both branches, so the summary always shows the stored format: the new one
            // after a save, the old one after a rejected entry.
            loadPrefs()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }


    private fun checkDateFormat(dateFormat: String): Boolean {
        return try {
            // The constructor throws IllegalArgumentException on an invalid pattern. Formatting
            // the current date also exercises the pattern before it is accepted.
            val df = SimpleDateFormat(dateFormat)
            df.format(Date())
            true
        } catch (e: Exception) {
            // The failure is logged and then reported as false, so the dialog shows a toast
            // instead of crashing.
            Log.out(
                requireContext(), "SettingsPrefMigrationToolFragment;checkDateFormat()",
                "host.stjin.cometin", e.toString(), false
            )
            false
        }
    }

    private fun loadPrefs() {
        // Safe call: if the key is missing from the XML, the summary update is silently skipped.
        findPreference<Preference>("date_format")?.summary = migrationToolPrefs.getDateFormat()

    }
}
