/*
 * Runnable that reaches the activity through its listener, looks up the customize extended FAB and
 * hides it when run.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import host.stjin.cometin_ambientdisplay.R

internal class HideFabRunnable(private val listener: DesignerPagerClickListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).hide()
    }
}
