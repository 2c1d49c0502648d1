/*
 * Bottom-bar behavior that always refuses swipe dismissal, so swiping never closes the bar.
 */
package host.stjin.cometin.utils.ui

import android.view.View

import com.google.android.material.snackbar.BaseTransientBottomBar

class NoSwipeBehavior : BaseTransientBottomBar.Behavior() {
    override fun canSwipeDismissView(child: View): Boolean {
        return false
    }
}
