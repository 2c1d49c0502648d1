/*
 * On click, clears the draggable views, shows the slide-up panel and jumps the pager to page 0
 * without animation. It then posts HideFabRunnable with a 1 ms delay on the current thread's
 * Handler, so the customize button hides after this click work.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.os.Handler
import android.view.View

import androidx.viewpager.widget.ViewPager

internal class DesignerPagerClickListener(val activity: AmbientDisplayDesignerActivity, private val viewPager: ViewPager) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.removeAllDraggableViews()
        activity.slideUp.show()
        viewPager.setCurrentItem(0, false)
        Handler().postDelayed(HideFabRunnable(this), 1)
    }
}
