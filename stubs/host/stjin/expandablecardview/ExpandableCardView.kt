// Stand-in for the app maker's own card library (host.stjin.expandablecardview), written from its
// callers: only the members this app calls. A vertical LinearLayout: a header built in code
// (optional icon, title, optional switch) over a content area that holds the layout named by
// app:inner_view, inflated into the card at construction so its ids are found from the root.
// Attributes (res/values/attrs_expandablecardview.xml): title, icon, inner_view, show_switch,
// expandOnClick (default true: a tap on the header expands or collapses the card).
package host.stjin.expandablecardview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import host.stjin.cometin.R

class ExpandableCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Told of every change of the header switch; the view is the switch (isPressed for user taps). */
    fun interface OnSwitchChangeListener {
        fun onSwitchChanged(switchView: View?, isChecked: Boolean)
    }

    private val header = LinearLayout(context)
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val switchView = SwitchCompat(context)
    private val content = LinearLayout(context)
    private var expandOnClick = true

    var isExpanded: Boolean = false
        private set

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()

        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(pad, pad, pad, pad)
        header.addView(iconView, LayoutParams((24 * density).toInt(), (24 * density).toInt()).apply { marginEnd = pad })
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        header.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        header.setOnClickListener { if (expandOnClick) { if (isExpanded) collapse() else expand() } }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        content.orientation = VERTICAL
        content.visibility = GONE
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableCardView, defStyleAttr, 0)
        try {
            titleView.text = a.getString(R.styleable.ExpandableCardView_title)
            val icon = a.getDrawable(R.styleable.ExpandableCardView_icon)
            iconView.setImageDrawable(icon)
            iconView.visibility = if (icon != null) VISIBLE else GONE
            switchView.visibility = if (a.getBoolean(R.styleable.ExpandableCardView_show_switch, false)) VISIBLE else GONE
            expandOnClick = a.getBoolean(R.styleable.ExpandableCardView_expandOnClick, true)
            val inner = a.getResourceId(R.styleable.ExpandableCardView_inner_view, 0)
            if (inner != 0) LayoutInflater.from(context).inflate(inner, content, true)
        } finally {
            a.recycle()
        }
    }

    fun expand() {
        isExpanded = true
        content.visibility = VISIBLE
    }

    fun collapse() {
        isExpanded = false
        content.visibility = GONE
    }

    /** Sets the switch's checked state; a set listener hears it (with the switch not pressed). */
    fun setSwitch(checked: Boolean) {
        switchView.isChecked = checked
    }

    fun setSwitchEnabled(enabled: Boolean) {
        switchView.isEnabled = enabled
    }

    fun setOnSwitchChangeListener(listener: OnSwitchChangeListener) {
        switchView.setOnCheckedChangeListener { buttonView, isChecked -> listener.onSwitchChanged(buttonView, isChecked) }
    }

    fun removeOnSwitchChangeListener() {
        switchView.setOnCheckedChangeListener(null)
    }
}
