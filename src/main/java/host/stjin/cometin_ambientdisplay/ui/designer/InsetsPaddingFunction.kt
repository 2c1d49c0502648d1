/*
 * Insets callback that keeps the left, top and right padding and sets the bottom padding to the
 * initial bottom padding plus the bottom system window inset. Because it starts from the initial
 * value, repeated inset passes do not stack padding.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.view.View
import android.view.WindowInsets

import host.stjin.cometin.BaseSplitActivity

internal object InsetsPaddingFunction : (View, WindowInsets, BaseSplitActivity.InitialPadding) -> Unit {
    override fun invoke(
            view: View,
            insets: WindowInsets,
            padding: BaseSplitActivity.InitialPadding
    ) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + insets.systemWindowInsetBottom)
    }
}
