package host.stjin.cometin.ui.migrationtool.ui.prev_backups

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import host.stjin.cometin.R

/**
 * getPageTitle indexes this array, so its size must match getCount.
 */
private val TAB_TITLES = arrayOf(
        R.string.internal_storage
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    // Every position gets a new internal-storage fragment.
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return when (position) {
            0 -> PrevBackupsFragmentInternal()
            else -> PrevBackupsFragmentInternal()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    // The single page matches the one entry in TAB_TITLES.
    override fun getCount(): Int {
        // Show 1 total pages.
        return 1
    }
}
