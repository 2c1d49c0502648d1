/*
 * Supplies the two tabs of the backup restore screen: position 0 gives a new modules-selection
 * fragment and position 1 a new settings fragment, and tab titles come from TAB_TITLES through the
 * given context.
 */
package host.stjin.cometin.ui.migrationtool.ui.restore.ui

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.ui.restore.ui.modules.RestoreBackupModulesFragment
import host.stjin.cometin.ui.migrationtool.ui.restore.ui.settings.RestoreBackupSettingsFragment

/**
 * Titles of the tabs shown by [SectionsPagerAdapter].
 */
internal val TAB_TITLES = arrayOf(
    R.string.modules,
    R.string.settings
)

class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Any position other than 1 falls back to the modules fragment.
        when (position) {
            0 -> {
                return RestoreBackupModulesFragment()
            }
            1 -> {
                return RestoreBackupSettingsFragment()
            }
            else -> return RestoreBackupModulesFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // getCount keeps the position within 0 and 1, the two indices TAB_TITLES has.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return 2
    }
}
