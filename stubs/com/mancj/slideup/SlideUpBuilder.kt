// Stand-in for SlideUp's builder (com.mancj.slideup, not served by any registry): collects the
// options its callers set and builds the SlideUp for the panel view.
package com.mancj.slideup

import android.view.Gravity
import android.view.View

class SlideUpBuilder(private val view: View) {
    private var gravity = Gravity.BOTTOM
    private var logging = false
    private var gestures = false
    private var state = SlideUp.State.HIDDEN
    private val listeners = ArrayList<SlideUp.Listener>()

    fun withStartGravity(gravity: Int) = apply { this.gravity = gravity }
    fun withLoggingEnabled(enabled: Boolean) = apply { logging = enabled }
    fun withGesturesEnabled(enabled: Boolean) = apply { gestures = enabled }
    fun withStartState(state: SlideUp.State) = apply { this.state = state }
    fun withListeners(vararg listeners: SlideUp.Listener) = apply { this.listeners += listeners }
    fun build() = SlideUp(view, gravity, gestures, state, listeners)
}
