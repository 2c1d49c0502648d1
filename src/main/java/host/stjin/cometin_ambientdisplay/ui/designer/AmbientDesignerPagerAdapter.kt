/*
 * Supplies the ambient designer's seven pages to a ViewPager. getItem builds a new fragment for a
 * position, getPageTitle reads the title at the same index in tabTitles, and getCount reports the
 * fixed page count. Titles and fragments are paired only by position, so the order in tabTitles
 * must follow the when branches: 0 animations, 1 notifications, 2 clock and date, 3 gestures, 4
 * weather, 5 extra, 6 preview.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.ui.designer.animation.AmbientDisplayDesignerAnimationFragment
import host.stjin.cometin_ambientdisplay.ui.designer.clock_date.AmbientDisplayDesignerClockDateFragment
import host.stjin.cometin_ambientdisplay.ui.designer.extra.AmbientDisplayDesignerExtraFragment
import host.stjin.cometin_ambientdisplay.ui.designer.gestures.AmbientDisplayDesignerGesturesFragment
import host.stjin.cometin_ambientdisplay.ui.designer.notifications.AmbientDisplayDesignerNotificationsFragment
import host.stjin.cometin_ambientdisplay.ui.designer.weather.AmbientDisplayDesignerWeatherFragment

class AmbientDesignerPagerAdapter(fragmentManager: FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * Resolved once when the adapter is built; index i holds the title of page i.
     */
    private val tabTitles = arrayOf(context.resources.getString(R.string.animations),
            context.resources.getString(R.string.notifications),
            context.resources.getString(R.string.clock_date),
            context.resources.getString(R.string.gestures),
            context.resources.getString(R.string.weather),
            context.resources.getString(R.string.extra),
            context.resources.getString(R.string.preview))

    /**
     * Must equal tabTitles.size, because getPageTitle indexes that array with every position below
     * this count.
     */
    private val NUM_PAGES = 7

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return when (position) {
            1 -> {
                AmbientDisplayDesignerNotificationsFragment()
            }
            2 -> {
                AmbientDisplayDesignerClockDateFragment()
            }
            3 -> {
                AmbientDisplayDesignerGesturesFragment()
            }
            4 -> {
                AmbientDisplayDesignerWeatherFragment()
            }
            5 -> {
                AmbientDisplayDesignerExtraFragment()
            }
            6 -> {
                AmbientDisplayPreviewFragment()
            }
            else -> {
                // Position 0 lands here, and so does any position outside 1..6.
                AmbientDisplayDesignerAnimationFragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // There is no bounds check, so a position of 7 or more throws
        // ArrayIndexOutOfBoundsException.
        return tabTitles[position]
    }

    override fun getCount(): Int {
        return NUM_PAGES
    }

    /**
     * Reporting every page as gone makes the pager destroy and rebuild all pages on each
     * notifyDataSetChanged, instead of keeping the fragments it already has.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
