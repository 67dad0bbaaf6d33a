/*
 * Three small Android views built in code instead of inflated: a progress cover over a centred
 * spinner and label, a title-and-summary settings row, and a switch row with a summary. Each
 * builds its children in init and exposes setters that write straight through to them, so the
 * child views hold all the state. Both summary setters also collapse the summary when it is null
 * or empty, which leaves a one-line row.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

/**
 * A full-size cover with a spinner and a [text]; it takes the touches under it. A [isCancelable]
 * one hides on a tap.
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val label = TextView(context)

    /**
     * Backed by the label itself, so there is no second copy of the text to keep in step.
     */
    var text: CharSequence?
        get() = label.text
        set(value) {
            label.text = value
        }

    var isCancelable = false

    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.addView(ProgressBar(context))
        box.addView(label)
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Being clickable makes the cover consume touches instead of passing them to views beneath
        // it. A cancelable cover goes GONE on the first tap; otherwise taps are swallowed and it
        // stays.
        isClickable = true
        setOnClickListener { if (isCancelable) visibility = GONE }
    }
}

/**
 * A settings row: a title over a summary, tapped to change it.
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val titleView = TextView(context)
    val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(summaryView)
    }

    /**
     * Keeps the current left and right padding and sets one value above and below. For example, 8
     * gives 8 above the title and 8 below the summary.
     */
    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setSummary(summary: CharSequence?) {
        summaryView.text = summary
        // GONE rather than INVISIBLE, so an empty summary takes no height and the title alone
        // fills the row.
        summaryView.visibility = if (summary.isNullOrEmpty()) GONE else VISIBLE
    }
}

/**
 * A switch row with its label and an optional summary under it.
 */
class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val switch = Switch(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        // At full width the switch's label fills the row and the toggle sits at its far edge.
        addView(switch, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(summaryView)
    }

    fun setText(text: CharSequence?) {
        switch.text = text
    }

    fun setSummary(summary: CharSequence?) {
        summaryView.text = summary
        summaryView.visibility = if (summary.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setChecked(checked: Boolean) {
        switch.isChecked = checked
    }

    fun isChecked(): Boolean = switch.isChecked

    /**
     * Forwards to the inner switch. The listener fires for setChecked calls that change the state
     * as well as for taps.
     */
    fun setOnCheckedChangeListener(listener: (CompoundButton, Boolean) -> Unit) {
        switch.setOnCheckedChangeListener(listener)
    }
}
