package weather

import rs.core.event.ChangeEvent
import rs.core.event.Signal
import warnings.AlertReport

/**
 * The alert report a location's weather holds; [onChange] fires when alerts come, change or go.
 */
class AlertFeed {
    val onChange = Signal()

    var report: AlertReport? = null
        private set

    /**
     * True when the report differs from the one held.
     */
    fun setReport(value: AlertReport?): Boolean {
        if (report == value) return false
        report = value
        onChange.dispatch(ChangeEvent())
        return true
    }
}
