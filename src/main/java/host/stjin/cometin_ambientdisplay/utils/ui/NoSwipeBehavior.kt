/*
 * Snackbar behavior whose swipe check always returns false, so the bar cannot be swiped away.
 */
package host.stjin.cometin_ambientdisplay.utils.ui

import android.view.View

import com.google.android.material.snackbar.BaseTransientBottomBar

class NoSwipeBehavior : BaseTransientBottomBar.Behavior() {
    override fun canSwipeDismissView(child: View): Boolean {
        return false
    }
}
