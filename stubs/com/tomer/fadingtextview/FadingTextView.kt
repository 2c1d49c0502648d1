// Stand-in for FadingTextView (com.tomer.fadingtextview, not served by any registry), written
// from its callers: a TextView that shows its texts one after another, fading each out and the
// next one in.
package com.tomer.fadingtextview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class FadingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var texts: Array<String> = emptyArray()
    private var index = 0
    private val next = object : Runnable {
        override fun run() {
            if (texts.size < 2) return
            animate().alpha(0f).setDuration(FADE).withEndAction {
                index = (index + 1) % texts.size
                text = texts[index]
                animate().alpha(1f).setDuration(FADE).start()
            }.start()
            postDelayed(this, SHOWN + 2 * FADE)
        }
    }

    fun setTexts(texts: Array<String>) {
        this.texts = texts
        index = 0
        removeCallbacks(next)
        animate().cancel()
        alpha = 1f
        text = texts.firstOrNull() ?: ""
        if (isAttachedToWindow) postDelayed(next, SHOWN)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(next)
        postDelayed(next, SHOWN)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val FADE = 300L
        const val SHOWN = 3000L
    }
}
