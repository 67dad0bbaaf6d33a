package yo.lib.mp.gl.landscape.context

import context.LandscapeContext
import rs.core.event.Signal

/**
 * Holds the culture content is styled for: the one of the shown location ([LandscapeContext.locale])
 * unless set. [getOnChange] tells the controller itself when it is set to another culture.
 */
class CultureController(private val context: LandscapeContext) {
    private val onChange = Signal()
    private var override: Culture? = null

    fun getCulture(): Culture = override ?: context.locale.culture

    fun setCulture(value: Culture) {
        if (getCulture() == value && override != null) return
        val old = getCulture()
        override = value
        if (old != value) onChange.dispatch(this)
    }

    fun getOnChange(): Signal = onChange
}
