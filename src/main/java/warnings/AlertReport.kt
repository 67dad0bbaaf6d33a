package warnings

import alerts.AlertSeverity

/**
 * The alerts in force at a location and who issued them. Its level is the highest severity, its
 * icon that of the most severe alert.
 */
data class AlertReport(private val alerts: List<Alert>, private val provider: Provider?) {
    fun getAlerts(): List<Alert> = alerts

    fun getProvider(): Provider? = provider

    fun getLevel(): String = alerts.map { it.getSeverity() }.maxWithOrNull(AlertSeverity::compare) ?: "unknown"

    fun getIcon(): Icon? = alerts.maxWithOrNull { a, b -> AlertSeverity.compare(a.getSeverity(), b.getSeverity()) }?.let { Icon(it.getIconId()) }

    data class Provider(private val id: String) {
        fun getId(): String = id
    }

    data class Icon(private val id: String) {
        fun getId(): String = id
    }

    companion object {
        /**
         * Null when there are no alerts.
         */
        fun create(alerts: List<Alert>, providerId: String?): AlertReport? {
            if (alerts.isEmpty()) return null
            return AlertReport(alerts, providerId?.let { Provider(it) })
        }
    }
}
