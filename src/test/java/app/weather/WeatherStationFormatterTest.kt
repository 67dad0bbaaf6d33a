/*
 * Checks that buildStationLabel turns a Station into a Spanned label that reads "Weather station:
 * " followed by the code and then the name, with only the code in bold, and that the label holds
 * the name alone with no bold span when the code equals the name.
 */
package app.weather

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import app.geolocation.Station
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.view.buildStationLabel

@RunWith(RobolectricTestRunner::class)
class WeatherStationFormatterTest {
    @Test
    fun theLabelNamesTheStationWithItsCodeInBold() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        val label = buildStationLabel(Station("ws1", "Heathrow Airport", "EGLL")) as Spanned
        assertEquals("Weather station: EGLL Heathrow Airport", label.toString())
        val spans = label.getSpans(0, label.length, StyleSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals(Typeface.BOLD, spans[0].style)
        // The bold span covers exactly the four characters of EGLL, not the space or the name
        // after it.
        assertEquals("EGLL", label.subSequence(label.getSpanStart(spans[0]), label.getSpanEnd(spans[0])).toString())

        // Without a short name, or one that is the name itself, nothing is bold.
        val plain = buildStationLabel(Station("ws2", "Kew", "Kew")) as Spanned
        // The code matches the name here, so the name appears once rather than as "Kew Kew".
        assertEquals("Weather station: Kew", plain.toString())
        assertEquals(0, plain.getSpans(0, plain.length, StyleSpan::class.java).size)
    }
}
