// Stand-in for the unserved library BubbleShowCase (com.elconfidencial.bubbleshowcase): only the
// members this app calls. show() lays a dimmed overlay over the activity's decor view with a
// clickable area over the target and a bubble (title, description, close icon) beside it.
// Target and close taps dismiss the showcase; bubble and background taps only report (the app
// counts repeated background taps on one showcase).
package com.elconfidencial.bubbleshowcase

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

interface BubbleShowCaseListener {
    fun onTargetClick(bubbleShowCase: BubbleShowCase)
    fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase)
    fun onBubbleClick(bubbleShowCase: BubbleShowCase)
    fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase)
}

class BubbleShowCaseBuilder(internal val activity: Activity) {
    internal var title: String? = null
    internal var description: String? = null
    internal var backgroundColor: Int = Color.DKGRAY
    internal var targetView: View? = null
    internal var listener: BubbleShowCaseListener? = null

    /** Set by a sequence: called when this showcase is dismissed, or with true to end the sequence. */
    internal var onDismissed: ((finishSequence: Boolean) -> Unit)? = null

    fun title(title: String) = apply { this.title = title }
    fun description(description: String) = apply { this.description = description }
    fun backgroundColor(color: Int) = apply { this.backgroundColor = color }
    fun targetView(targetView: View) = apply { this.targetView = targetView }
    fun listener(listener: BubbleShowCaseListener) = apply { this.listener = listener }

    fun show(): BubbleShowCase = BubbleShowCase(this).also { it.attach() }
}

@SuppressLint("ViewConstructor")
class BubbleShowCase internal constructor(private val builder: BubbleShowCaseBuilder) : FrameLayout(builder.activity) {
    private val targetArea = View(context)
    private val bubble = LinearLayout(context)
    private var dismissed = false
    private val targetLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> post { if (!dismissed) placeViews() } }

    init {
        setBackgroundColor(DIM_COLOR)
        setOnClickListener { builder.listener?.onBackgroundDimClick(this) }

        targetArea.setOnClickListener {
            builder.listener?.onTargetClick(this)
            dismiss()
        }
        addView(targetArea, LayoutParams(0, 0))

        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        bubble.orientation = LinearLayout.VERTICAL
        bubble.setBackgroundColor(builder.backgroundColor)
        bubble.setPadding(pad, pad, pad, pad)
        bubble.setOnClickListener { builder.listener?.onBubbleClick(this) }

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val titleView = TextView(context).apply {
            text = builder.title
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            textSize = 18f
        }
        header.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val close = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            contentDescription = "Close"
            setOnClickListener {
                builder.listener?.onCloseActionImageClick(this@BubbleShowCase)
                dismiss()
            }
        }
        header.addView(close, LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt()))
        bubble.addView(header)
        bubble.addView(TextView(context).apply {
            text = builder.description
            setTextColor(Color.WHITE)
            textSize = 14f
        })
        addView(bubble, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    internal fun attach() {
        val decor = builder.activity.window.decorView as ViewGroup
        decor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        builder.targetView?.addOnLayoutChangeListener(targetLayoutListener)
        placeViews()
    }

    /** Puts the tap area over the target and the bubble below it (above it when it sits low). */
    private fun placeViews() {
        val target = builder.targetView ?: return
        val own = IntArray(2).also { getLocationInWindow(it) }
        val pos = IntArray(2).also { target.getLocationInWindow(it) }
        val left = pos[0] - own[0]
        val top = pos[1] - own[1]
        targetArea.layoutParams = LayoutParams(target.width, target.height).apply {
            leftMargin = left
            topMargin = top
        }
        val overlayHeight = if (height > 0) height else (parent as? View)?.height ?: 0
        bubble.layoutParams = (bubble.layoutParams as LayoutParams).apply {
            if (top + target.height / 2 <= overlayHeight / 2) {
                gravity = Gravity.TOP
                topMargin = top + target.height
                bottomMargin = 0
            } else {
                gravity = Gravity.BOTTOM
                topMargin = 0
                bottomMargin = (overlayHeight - top).coerceAtLeast(0)
            }
        }
    }

    /** Removes this showcase; in a sequence the next one is shown. */
    fun dismiss() = remove(finishSequence = false)

    /** Removes this showcase and ends the sequence it belongs to: no later showcase is shown. */
    fun finishSequence() = remove(finishSequence = true)

    private fun remove(finishSequence: Boolean) {
        if (dismissed) return
        dismissed = true
        builder.targetView?.removeOnLayoutChangeListener(targetLayoutListener)
        (parent as? ViewGroup)?.removeView(this)
        builder.onDismissed?.invoke(finishSequence)
    }

    private companion object {
        const val DIM_COLOR = 0x99000000.toInt()
    }
}

/** Shows its showcases one after another, each once the previous one is dismissed. */
class BubbleShowCaseSequence {
    private val showCases = mutableListOf<BubbleShowCaseBuilder>()

    fun addShowCases(builders: List<BubbleShowCaseBuilder>) = apply { showCases.addAll(builders) }

    fun show() = showFrom(0)

    private fun showFrom(index: Int) {
        val builder = showCases.getOrNull(index) ?: return
        builder.onDismissed = { finish -> if (!finish) showFrom(index + 1) }
        builder.show()
    }
}
